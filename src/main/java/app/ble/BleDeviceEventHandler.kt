/*
 * Passes the BLE library's connection callbacks to the NordicBleClient. Each stage is logged. The
 * disconnect-handled flag is reset when a connection starts, and the client is marked as
 * initializing once the link is up. Both failed connections and disconnects go to handleDisconnect
 * with the library's reason code.
 */
package app.ble

import android.bluetooth.BluetoothDevice

import cn.evvevia.ble.NordicBleClient
import cn.evvevia.logging.AilyLog

import no.nordicsemi.android.ble.observer.ConnectionObserver

internal class BleDeviceEventHandler(
    private val bleClient: NordicBleClient
) : ConnectionObserver {
    override fun onDeviceConnecting(device: BluetoothDevice) {
        bleClient.disconnectHandled = false
        AilyLog.i("AilyNordicBleClient", "onDeviceConnecting: ${device.address}")
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        bleClient.disconnectHandled = false
        bleClient.isInitializing = true
        AilyLog.i("AilyNordicBleClient", "onDeviceConnected: ${device.address}")
    }

    override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
        // onDeviceConnected sets isInitializing, so the stage label shows whether the failure came
        // after the link was up or before it.
        val stage = if (bleClient.isInitializing) "初始化阶段(链路已建立)" else "链路建立阶段"
        AilyLog.w("AilyNordicBleClient", "onDeviceFailedToConnect: ${device.address}, reason=$reason, stage=$stage")
        bleClient.handleDisconnect(reason)
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        AilyLog.i("AilyNordicBleClient", "onDeviceReady: ${device.address}")
    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        AilyLog.i("AilyNordicBleClient", "onDeviceDisconnecting: ${device.address}")
    }

    override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
        AilyLog.i("AilyNordicBleClient", "onDeviceDisconnected: ${device.address}, reason=$reason")
        // Only reasons -1, 3 and 10 add a critical log entry; every disconnect still reaches
        // handleDisconnect below.
        if (reason == -1 || reason == 3 || reason == 10) {
            AilyLog.critical("BLE_UNEXPECTED_DISCONNECT", "reason=$reason")
        }
        bleClient.handleDisconnect(reason)
    }
}
