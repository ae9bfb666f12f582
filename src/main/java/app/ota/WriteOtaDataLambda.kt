/*
 * Sends one OTA data chunk as a GATT write, then suspends until the continuation stored in the
 * manager's writeContinuation is resumed with the result.
 */
package app.ota

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import cn.evvevia.logging.AilyLog
import com.evvevia.ota.OtaTransferManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

internal class WriteOtaDataLambda(
    private val manager: OtaTransferManager,
    private val characteristic: BluetoothGattCharacteristic,
    private val data: ByteArray,
    private val gatt: BluetoothGatt
) {
    suspend operator fun CoroutineScope.invoke(): Boolean = suspendCancellableCoroutine { cont ->
        manager.writeContinuation = cont
        cont.invokeOnCancellation { manager.writeContinuation = null }
        characteristic.value = data
        // Default write type asks the device for a response; the command write leaves the
        // characteristic's write type unchanged.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val success = gatt.writeCharacteristic(characteristic)
        if (!success) {
            // When the write is refused, the field is cleared and the caller gets false without
            // waiting.
            manager.writeContinuation = null
            AilyLog.w("OtaTransferManager", "writeOtaData: writeCharacteristic 返回 false")
            cont.resume(false)
        }
    }
}
