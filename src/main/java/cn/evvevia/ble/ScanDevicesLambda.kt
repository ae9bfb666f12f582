/*
 * Runs a Bluetooth LE scan as a channel producer and hands this ProducerScope to a
 * ScanResultCallback. It first checks the adapter and scanner, throwing
 * BleException.BluetoothDisabled if either is unavailable. It then registers the callback on the
 * manager and in BleManager.activeScanners before starting the scan, and undoes all three when the
 * channel closes.
 */
package cn.evvevia.ble

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import cn.evvevia.logging.AilyLog
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import app.ble.DeviceNameCache
import app.ble.ScanResultCallback
import kotlin.jvm.internal.Ref

internal suspend fun ProducerScope<BleDevice>.scanDevices(manager: BleManager) {
    val adapter = manager.bluetoothAdapter
    if (adapter == null || !adapter.isEnabled) {
        AilyLog.e("BleManager", "scanDevices: 蓝牙未开启, adapter=$adapter, enabled=${adapter?.isEnabled}")
        AilyLog.critical("BLE_SCAN_UNAVAILABLE", "reason=bluetooth_disabled")
        throw BleException.BluetoothDisabled()
    }

    val scanner: BluetoothLeScanner? = adapter.bluetoothLeScanner
    if (scanner == null) {
        AilyLog.e("BleManager", "scanDevices: BLE scanner 不可用")
        AilyLog.critical("BLE_SCAN_UNAVAILABLE", "reason=scanner_unavailable")
        throw BleException.BluetoothDisabled("BLE scanner 不可用")
    }

    // A report delay of 0 delivers each result as it arrives instead of in batches.
    val settings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setReportDelay(0L)
        .build()

    // Shared with the callback; its value is logged when the scan stops.
    val foundCount = Ref.IntRef()
    val resultCallback = ScanResultCallback(foundCount, DeviceNameCache(), manager, this)

    manager.scanCallback = resultCallback
    BleManager.activeScanners[resultCallback] = scanner

    // An empty filter list reports every advertising device.
    scanner.startScan(emptyList(), settings, resultCallback)
    AilyLog.i("BleManager", "scanDevices: 开始扫描")

    // Suspends until the channel is closed or cancelled, then stops the scan before clearing the
    // registrations.
    awaitClose {
        AilyLog.i("BleManager", "scanDevices: 停止扫描, 共发现 ${foundCount.element} 条结果")
        scanner.stopScan(resultCallback)
        BleManager.activeScanners.remove(resultCallback)
        manager.scanCallback = null
    }
}
