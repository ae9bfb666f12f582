/*
 * Connects the Flutter channel "galbelia/private_reminders" to the reminder scheduler. Handlers
 * run on a background task queue, off the platform thread. "nativeQueue" and "channelEnabled" are
 * answered directly. Every other method goes through runWithQueue, which builds a new
 * ReminderScheduler over an EncryptedReminderStore and an AndroidReminderNotifier while holding
 * one lock, so these operations never overlap. Failures reach Dart as the code
 * private_reminder_failed, with only the exception's simple class name as the message.
 */
package app.reminder

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

import org.json.JSONObject

internal object ReminderPlugin {
    /**
     * Serializes every runWithQueue call in the process; since each call gets a new scheduler,
     * nothing kept on the scheduler object carries over between calls.
     */
    private val lock = Any()

    fun register(context: Context, messenger: BinaryMessenger) {
        MethodChannel(
            messenger,
            "galbelia/private_reminders",
            StandardMethodCodec.INSTANCE,
            messenger.makeBackgroundTaskQueue(),
        ).setMethodCallHandler { call, result ->
            handleCall(context, call, result)
        }
    }

    fun unregister(messenger: BinaryMessenger) {
        // A new channel with the same name clears the handler that register attached to this
        // messenger.
        MethodChannel(messenger, "galbelia/private_reminders").setMethodCallHandler(null)
    }

    fun handleCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        // Answers true without creating a scheduler or touching the store.
        if (call.method == "nativeQueue") {
            result.success(true)
            return
        }
        // Runs outside the lock, because it only reads the notification channel.
        if (call.method == "channelEnabled") {
            try {
                result.success(AndroidReminderNotifier(context.applicationContext).isChannelEnabled())
            } catch (error: Exception) {
                result.error("private_reminder_failed", error.javaClass.simpleName, null)
            }
            return
        }
        try {
            // An unknown method or a missing argument (a !! failure) is reported as
            // private_reminder_failed rather than as not-implemented.
            result.success(runWithQueue(context) { queue ->
                dispatchQueueCall(call, queue)
            })
        } catch (error: Exception) {
            result.error("private_reminder_failed", error.javaClass.simpleName, null)
        }
    }

    /**
     * Numbers are read as Number because the codec may deliver an Int or a Long depending on the
     * value's size.
     */
    private fun dispatchQueueCall(call: MethodCall, queue: ReminderScheduler): Any? {
        return when (call.method) {
            "begin" -> queue.registerOwner(call.argument<String>("owner")!!)
            "replace" ->
                queue.replaceReminders(
                    lease = call.argument<Number>("lease")!!.toLong(),
                    revision = call.argument<Number>("revision")!!.toLong(),
                    incoming = call.argument<List<Map<String, Any>>>("items")!!.map { raw ->
                        PrivateReminderItem.fromJson(JSONObject(raw))
                    },
                    channelName = call.argument<String>("channelName")!!,
                    channelDescription = call.argument<String>("channelDesc")!!,
                )
            "clear" -> queue.dismiss(call.argument<Number>("lease")!!.toLong())
            "shownKeys" -> queue.pendingKeys(call.argument<Number>("lease")!!.toLong())
            else -> throw IllegalArgumentException("unknown_method")
        }
    }

    internal fun runWithQueue(context: Context, block: (ReminderScheduler) -> Any?): Any? {
        synchronized(lock) {
            val queue = ReminderScheduler(
                EncryptedReminderStore(context.applicationContext),
                AndroidReminderNotifier(context.applicationContext),
            )
            return block(queue)
        }
    }
}
