/*
 * Posts reminder notifications and schedules wake-up alarms for a ReminderNotifier, using
 * Android's NotificationManager and AlarmManager. show posts a private notification keyed by TAG
 * and item.id, so posting the same id again replaces the earlier one. Each alarm is a broadcast
 * PendingIntent to PrivateReminderReceiver with request code WAKE_REQ + id, so scheduleAlarm and
 * cancelAlarm given the same id refer to the same alarm. Both system services are looked up again
 * on every access instead of being cached.
 */
package app.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import app.device.AppResources

import cn.galbelia.app.MainActivity
import cn.galbelia.app.reminders.PrivateReminderReceiver

internal class AndroidReminderNotifier(
    private val context: Context,
) : ReminderNotifier {
    private val notificationManager
        get() = context.getSystemService(NotificationManager::class.java)!!

    private val alarmManager
        get() = context.getSystemService(AlarmManager::class.java)!!

    /**
     * The channel is created or updated before the enabled check, so isChannelEnabled sees the
     * current channel; if the app or the channel is switched off, nothing is posted and the method
     * returns false.
     */
    override fun show(item: PrivateReminderItem, channelName: String, channelDesc: String): Boolean {
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
                description = channelDesc
            },
        )
        if (!isEnabled()) return false
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("galbelia_local_target", item.token)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // item.id is the request code, so each reminder gets its own content intent, and
        // FLAG_UPDATE_CURRENT refreshes the token extra when the same id is posted again.
        val pending = PendingIntent.getActivity(
            context,
            item.id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val smallIcon = AppResources.notificationIcon
        val publicVersion = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(item.title)
            .setContentText(channelName)
            .setAutoCancel(true)
            .build()
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(item.title)
            .setContentText(item.body)
            .setStyle(Notification.BigTextStyle().bigText(item.body))
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Tag plus id identifies the notification; setOnlyAlertOnce keeps a replacement for the
        // same id from sounding again.
        notificationManager.notify(TAG, item.id, notification)
        return true
    }

    override fun cancelNotification(id: Int) {
        notificationManager.cancel(TAG, id)
    }

    override fun scheduleAlarm(id: Int, atMillis: Long) {
        val pending = wakePendingIntent(id)
        // From Android S onward, exact alarms need the user's permission; without it, the alarm
        // falls back to an inexact one that the system may deliver late. atMillis is wall-clock
        // epoch time because the alarm type is RTC_WAKEUP.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            alarmManager.canScheduleExactAlarms()
        ) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
        }
    }

    override fun cancelAlarm(id: Int) {
        // Cancelling works because this rebuilds an equal PendingIntent: same request code,
        // receiver and action.
        alarmManager.cancel(wakePendingIntent(id))
    }

    fun isEnabled(): Boolean {
        return notificationManager.areNotificationsEnabled() && isChannelEnabled()
    }

    /**
     * Filtering by TAG leaves out other notifications from the app that happen to share an id.
     */
    fun getActiveIds(): Set<Int> {
        return notificationManager.activeNotifications
            .filter { it.tag == TAG }
            .map { it.id }
            .toSet()
    }

    fun isChannelEnabled(): Boolean {
        val channel = notificationManager.getNotificationChannel(CHANNEL_ID)
        // A missing channel counts as enabled, which is the case before show has created it.
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    private fun wakePendingIntent(id: Int): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            WAKE_REQ + id,
            Intent(context, PrivateReminderReceiver::class.java).setAction(ACTION_WAKE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        private const val TAG = "galbelia.private.reminders"
        private const val CHANNEL_ID = "galbelia_private_native_reminders"
        /**
         * Offset added to the reminder id for alarm request codes; for example, id 5 gives 7315.
         */
        private const val WAKE_REQ = 7310
        private const val ACTION_WAKE = "cn.galbelia.app.PRIVATE_REMINDER_WAKE"
    }
}
