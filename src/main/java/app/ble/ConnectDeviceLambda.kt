/*
 * Wraps a connection to one device as a suspend function that awaits connectCoroutine on the
 * manager's GATT client.
 */
package app.ble

import android.bluetooth.BluetoothDevice

import cn.evvevia.ble.BleManager

internal class ConnectDeviceLambda(
    private val manager: BleManager,
    private val device: BluetoothDevice
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        manager.gattClient.connectCoroutine(device)
    }
}
