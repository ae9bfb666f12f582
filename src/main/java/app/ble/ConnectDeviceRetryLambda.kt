/*
 * Same body as ConnectDeviceLambda: invoking it suspends on connectCoroutine of the manager's GATT
 * client for the stored device.
 */
package app.ble

import android.bluetooth.BluetoothDevice

import cn.evvevia.ble.BleManager

internal class ConnectDeviceRetryLambda(
    private val manager: BleManager,
    private val device: BluetoothDevice
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        manager.gattClient.connectCoroutine(device)
    }
}
