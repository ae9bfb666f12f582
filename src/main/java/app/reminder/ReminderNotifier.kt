package app.reminder

/** The system side of the scheduler: notifications and the wake-up alarms. */
interface ReminderNotifier {
    fun show(item: PrivateReminderItem, channelName: String, channelDesc: String): Boolean

    fun cancelNotification(id: Int)

    fun scheduleAlarm(id: Int, atMillis: Long)

    fun cancelAlarm(id: Int)
}
