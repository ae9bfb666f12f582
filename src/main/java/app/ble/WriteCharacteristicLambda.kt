/*
 * Builds a write of the given bytes to one characteristic with the default (acknowledged) write
 * type. The Nordic DefaultMtuSplitter splits the bytes into MTU-sized pieces. The call suspends
 * until RequestAwait reports the outcome.
 */
package app.ble

import android.bluetooth.BluetoothGattCharacteristic

import cn.evvevia.ble.NordicBleClient

import no.nordicsemi.android.ble.data.DefaultMtuSplitter
import requests.RequestAwait

internal class WriteCharacteristicLambda(
    private val bleClient: NordicBleClient,
    private val characteristic: BluetoothGattCharacteristic,
    private val data: ByteArray
) : suspend () -> Any? {
    override suspend operator fun invoke(): Any? {
        val request = bleClient.createWriteRequest(
            characteristic,
            data,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        ).split(DefaultMtuSplitter())
        return RequestAwait.awaitWrite(request)
    }
}
