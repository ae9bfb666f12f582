/*
 * Writes a command payload to a GATT characteristic, then suspends until the continuation stored
 * in the manager's writeContinuation is resumed with the result.
 */
package app.ota

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import cn.evvevia.logging.AilyLog
import com.evvevia.ota.OtaTransferManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

internal class WriteCommandLambda(
    private val manager: OtaTransferManager,
    private val characteristic: BluetoothGattCharacteristic,
    private val data: ByteArray,
    private val gatt: BluetoothGatt
) {
    suspend operator fun CoroutineScope.invoke(): Boolean = suspendCancellableCoroutine { cont ->
        manager.writeContinuation = cont
        cont.invokeOnCancellation { manager.writeContinuation = null }
        characteristic.value = data
        val success = gatt.writeCharacteristic(characteristic)
        AilyLog.i("OtaTransferManager", "writeCommand: data=${data.toHexString()}, result=$success")
        if (!success) {
            // When the write is refused, the field is cleared and false is returned at once
            // instead of waiting.
            manager.writeContinuation = null
            AilyLog.w("OtaTransferManager", "writeCommand: writeCharacteristic 返回 false")
            cont.resume(false)
        }
    }
}
