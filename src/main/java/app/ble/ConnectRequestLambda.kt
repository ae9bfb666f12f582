package app.ble

import android.bluetooth.BluetoothDevice

import cn.evvevia.ble.BleConnectionState
import cn.evvevia.ble.BleConstants
import cn.evvevia.ble.NordicBleClient

import requests.RequestAwait

internal class ConnectRequestLambda(
    private val bleClient: NordicBleClient,
    private val device: BluetoothDevice
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        try {
            bleClient.disconnectHandled = false
            // Cleared before connecting; onDeviceConnected sets it once the link is up.
            bleClient.isInitializing = false
            val request = bleClient.connect(device)
                .useAutoConnect(false)
                .retry(
                    2,
                    300
                )
                .timeout(BleConstants.CONNECTION_TIMEOUT_MS)
            RequestAwait.awaitConnect(request)
            // To a device it is already connected to, the library answers at once, with no new
            // ready callback: the link is ready as before.
            if (bleClient.isReady) bleClient.manager.connectionStateHolder.value = BleConnectionState.CONNECTED
        } catch (e: Exception) {
            // Any failure is rethrown as the client's connect exception.
            throw bleClient.toConnectException(e)
        }
    }
}
