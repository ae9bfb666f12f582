/*
 * Defines the device events that toDeviceEvent produces from BLE notifications; notification types
 * with no mapping collapse into the single Other object.
 */
package app.device

/**
 * 由 BLE 通知映射得到的设备事件。
 */
sealed class RecordingEvent {
    data class BatteryLevelChanged(val level: Int) : RecordingEvent()
    data class ChargingChanged(val charging: Boolean) : RecordingEvent()
    data class WifiStatusReported(val connected: Boolean, val ssid: String?) : RecordingEvent()
    data class TagReported(val duration: Int, val type: String, val timestamp: Long, val fileDuration: Int) : RecordingEvent()
    /**
     * Both RECORDING and PAUSED set recording to true, and only PAUSED sets paused, so a paused
     * device reports true for both flags.
     */
    data class RecordingChanged(
        val recording: Boolean,
        val paused: Boolean,
        val durationSeconds: Int,
        val fileName: String?,
    ) : RecordingEvent()
    /** 其他未映射的通知。 */
    data object Other : RecordingEvent()
}
