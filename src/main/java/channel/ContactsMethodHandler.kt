package channel

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

/**
 * One method of the contacts plug-in. [MapChannelPlugin] runs it on [executor]; replies go back to
 * Dart on the main thread.
 */
abstract class ContactsMethodHandler(
    val context: Context,
    val executor: ExecutorService,
) : MethodChannel.MethodCallHandler {
    val mainHandler = Handler(Looper.getMainLooper())

    fun reply(result: MethodChannel.Result, value: Any?) {
        mainHandler.post { result.success(value) }
    }

    fun replyError(result: MethodChannel.Result, message: String?, code: String = "contacts_error", details: Any? = null) {
        mainHandler.post { result.error(code, message, details) }
    }
}

/** The map argument under [key], or null when it is absent or not a map. */
@Suppress("UNCHECKED_CAST")
fun MethodCall.mapArgument(key: String): Map<String, Any?>? = argument<Any?>(key) as? Map<String, Any?>
