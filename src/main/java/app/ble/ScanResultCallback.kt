/*
 * Turns each Android scan hit into a BleDevice and pushes it into a producer channel. It counts
 * hits in a shared IntRef and keeps a per-address name cache, so records without a name reuse the
 * last name seen. Scan failures are only logged.
 */
package app.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import cn.evvevia.ble.BleDevice
import cn.evvevia.ble.BleManager
import cn.evvevia.logging.AilyLog

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ProducerScope

internal class ScanResultCallback(
    private val resultCount: Ref.IntRef,
    private val deviceNames: DeviceNameCache,
    private val manager: BleManager,
    private val scope: ProducerScope<BleDevice>
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        resultCount.element++
        val address = result.device.address
        val recordName = result.scanRecord?.deviceName
        // Scan records may omit the name; fall back to the last name seen for this address
        val deviceName = if (recordName.isNullOrBlank()) {
            deviceNames.names[address].orEmpty()
        } else {
            deviceNames.names[address] = recordName
            recordName
        }
        val bleDevice: BleDevice = manager.parseScanResult(result, deviceName)
        // trySend never suspends inside the callback; if the channel refuses the item, that device
        // is dropped silently.
        scope.trySend(bleDevice)
    }

    override fun onScanFailed(errorCode: Int) {
        AilyLog.e("BleManager", "onScanFailed: errorCode=$errorCode")
        AilyLog.critical("BLE_SCAN_UNAVAILABLE", "reason=scan_failed code=$errorCode")
    }
}
