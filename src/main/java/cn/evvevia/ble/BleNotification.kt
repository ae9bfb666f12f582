/*
 * Models BLE notification events as a sealed set of immutable cases, so a `when` over
 * BleNotification can cover every case without an else branch. Each case carries its own typed
 * fields, and WifiStatusReport's optional fields default to null, so it can be built from
 * `connected` alone.
 */
package cn.evvevia.ble

/**
 * BLE 通知事件
 */
sealed class BleNotification {
    data class BatteryChanged(val level: Int) : BleNotification()
    data class ButtonEvent(val pressed: Boolean) : BleNotification()
    data class ChargingStateChanged(val charging: Boolean) : BleNotification()
    data class RecordingStateChanged(
        val state: RecordingState,
        val duration: Int,
        val fileName: String?
    ) : BleNotification()
    data class TagReport(
        val duration: Int,
        val type: String,
        val timestamp: Long,
        val fileDuration: Int
    ) : BleNotification()
    data class OtaResult(val targetCode: Int, val success: Boolean) : BleNotification()
    data class WifiStatusReport(
        val connected: Boolean,
        val errorCode: Int? = null,
        val ssid: String? = null,
        val ip: String? = null,
        val version: String? = null
    ) : BleNotification()
    data class WorkModeChanged(val mode: Int) : BleNotification()
    data class RawData(val data: ByteArray) : BleNotification() {
        /**
         * A generated data-class equals would compare the array by reference, so equals and
         * hashCode are overridden to compare contents: two RawData holding equal bytes are equal
         * and hash alike.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as RawData
            return data.contentEquals(other.data)
        }
        override fun hashCode(): Int = data.contentHashCode()
    }
}
