/*
 * Opens the system screen for choosing the default contacts account. Below Android 13 (API 33) it
 * replies with an error, and otherwise it starts the SET_DEFAULT_ACCOUNT activity from the main
 * thread.
 */
package app.accounts.handlers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import channel.ContactsMethodHandler

class ShowDefaultPickerHandler(
    context: Context,
    executor: ExecutorService
) : ContactsMethodHandler(context, executor) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Returning early keeps older devices from ever seeing the intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            replyError(result, "Only available on Android 13+ (API 33+)")
            return
        }
        val intent = Intent("android.provider.action.SET_DEFAULT_ACCOUNT").apply {
            // The handler holds only a Context, and starting an activity from a non-Activity
            // context needs FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Success means the picker was launched, not that an account was chosen; a device with no
        // such screen gets an error reply.
        mainHandler.post {
            // The result is answered inside the posted block, so it is answered once, whether the
            // launch succeeds or fails.
            try {
                context.startActivity(intent)
                reply(result, null)
            } catch (e: ActivityNotFoundException) {
                replyError(result, e.message)
            }
        }
    }

}
