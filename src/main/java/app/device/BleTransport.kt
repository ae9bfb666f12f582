package app.device

import android.bluetooth.BluetoothGatt

/** The BLE link RecorderBleController binds, disconnects and releases. */
interface BleTransport {
    fun disconnect()
    suspend fun bind(address: String): Boolean
    val currentGatt: BluetoothGatt?
    fun releaseNativeConnection(): Boolean
    fun isDisconnected(): Boolean
}
