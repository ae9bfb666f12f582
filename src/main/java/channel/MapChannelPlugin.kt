package channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Routes a call to the handler named by its method, on that handler's executor. A handler that
 * throws is answered with the exception's message as an error.
 */
abstract class MapChannelPlugin : MethodChannel.MethodCallHandler {
    abstract val handlers: Map<String, ContactsMethodHandler>

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[call.method] ?: return result.notImplemented()
        handler.executor.execute {
            try {
                handler.onMethodCall(call, result)
            } catch (e: Exception) {
                handler.replyError(result, e.message ?: e.toString())
            }
        }
    }
}
