/*
 * Works as the mcumgr BLE transport for one device and records each message that the transport
 * logs. Each message is stored as a LogEntry in a synchronized list and also posted on the main
 * thread to the LogStreamHandler's sink as an encoded LogEvent. Callers can add their own entries
 * at APPLICATION level, clear the list, or export it as a ProtoReadMessagesResponse tagged with
 * the device address, with the option to clear it afterwards.
 */
package app.dfu

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.update.errors.LogStreamHandler
import flutter.mcu.proto.LogEntry
import flutter.mcu.proto.LogEvent
import flutter.mcu.proto.ProtoReadMessagesResponse
import io.runtime.mcumgr.ble.McuMgrBleTransport
import java.util.Collections

class DfuLogger(
    context: Context,
    device: BluetoothDevice,
    val logStreamHandler: LogStreamHandler
) : McuMgrBleTransport(context, device) {

    /**
     * log() may run on the transport's thread, so events are handed to the sink on the main
     * looper, which is where Flutter event sinks are used.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // The transport logs from its own thread while Dart's calls read and clear the list.
    var logs: MutableList<LogEntry> = Collections.synchronizedList(mutableListOf())

    private fun sendEvent(event: LogEvent) {
        // When sink() returns null the event is dropped, but the entry is still kept in logs.
        logStreamHandler.sink()?.success(event.encode())
    }

    fun clearLogs() {
        logs.clear()
    }

    fun addLog(message: String) {
        val entry = LogEntry(
            message = message,
            category = LogEntry.Category.DFU,
            level = LogEntry.Level.APPLICATION,
            timestamp = System.currentTimeMillis()
        )
        logs.add(entry)
    }

    /**
     * Locking on the list itself uses the same lock as the synchronized list's own add calls, so
     * log() waits until the report is built and any clear is done.
     */
    fun exportReport(clear: Boolean): ProtoReadMessagesResponse = synchronized(logs) {
        val report = ProtoReadMessagesResponse(
            uuid = this.bluetoothDevice.address,
            protoLogMessage = logs
        )
        // The log is emptied only after the report is built, so the next export starts fresh; no
        // entry can come in between.
        if (clear) {
            logs.clear()
        }
        report
    }

    /**
     * Transfer messages override the Android level. Otherwise VERBOSE, DEBUG, INFO and WARN map
     * one to one, and any other value, such as Log.ERROR or Log.ASSERT, becomes ERROR.
     */
    private fun toLogLevel(level: Int, isTransfer: Boolean): LogEntry.Level {
        if (isTransfer) {
            return LogEntry.Level.APPLICATION
        }
        return when (level) {
            Log.VERBOSE -> LogEntry.Level.VERBOSE
            Log.DEBUG -> LogEntry.Level.DEBUG
            Log.INFO -> LogEntry.Level.INFO
            Log.WARN -> LogEntry.Level.WARNING
            else -> LogEntry.Level.ERROR
        }
    }

    override fun log(level: Int, message: String) {
        // For example, "Sending 20 bytes" logged at Log.DEBUG is stored at APPLICATION level.
        val isTransfer = message.startsWith("Sending") || message.startsWith("Received")
        val entry = LogEntry(
            message = message,
            category = LogEntry.Category.DFU,
            level = toLogLevel(level, isTransfer),
            timestamp = System.currentTimeMillis()
        )
        val event = LogEvent(
            uuid = this.bluetoothDevice.address, protoLogMessage = entry
        )
        logs.add(entry)
        mainHandler.post { sendEvent(event) }
    }
}
