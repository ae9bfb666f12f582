package app.update.errors

import io.flutter.plugin.common.EventChannel

/**
 * Holds the sink of the event channel it is set on while Dart listens; sink() is null otherwise,
 * and what is sent then is dropped.
 */
class LogStreamHandler : EventChannel.StreamHandler {
    @Volatile
    private var sink: EventChannel.EventSink? = null

    fun sink(): EventChannel.EventSink? = sink

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
