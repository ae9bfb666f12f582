package app.device

import com.evvevia.ota.OtaTransferManager
import cn.evvevia.ble.BleConnectionState
import cn.evvevia.ble.BleDevice
import cn.evvevia.ble.BleException
import cn.evvevia.ble.BleNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 录音笔 BLE 控制器。
 */
class RecorderBleController {

    /**
     * 连接状态流：把 BLE 连接状态映射为 [ConnectionStatus]。
     */
    class ConnectionStateFlow(private val upstream: Flow<BleConnectionState>) : Flow<ConnectionStatus> {
        override suspend fun collect(collector: FlowCollector<ConnectionStatus>) {
            // Each collection subscribes to upstream anew, and every state is forwarded with no
            // filtering of repeats.
            upstream.collect(ConnectionStateCollector(collector))
        }
    }

    class ConnectionStateCollector(
        private val collector: FlowCollector<ConnectionStatus>
    ) : FlowCollector<BleConnectionState> {
        // 未列出的状态一律视为已断开
        override suspend fun emit(value: BleConnectionState) {
            // Several upstream states fold into DISCONNECTED, so downstream can receive the same
            // status twice in a row.
            val mapped = when (value) {
                BleConnectionState.CONNECTED -> ConnectionStatus.CONNECTED
                BleConnectionState.CONNECTING -> ConnectionStatus.CONNECTING
                BleConnectionState.DISCONNECTING -> ConnectionStatus.DISCONNECTING
                else -> ConnectionStatus.DISCONNECTED
            }
            collector.emit(mapped)
        }
    }

    /**
     * 设备事件流：把每条 BLE 通知映射为 [DeviceEvent]。
     */
    class NotificationFlow(private val upstream: Flow<BleNotification>) : Flow<DeviceEvent> {
        override suspend fun collect(collector: FlowCollector<DeviceEvent>) {
            upstream.collect(NotificationCollector(collector))
        }
    }

    class NotificationCollector(
        private val collector: FlowCollector<DeviceEvent>
    ) : FlowCollector<BleNotification> {
        override suspend fun emit(value: BleNotification) {
            // Mapping runs once per notification, and an exception from toDeviceEvent propagates
            // out and ends the collection.
            val mapped = RecorderBleUtils.toDeviceEvent(value)
            collector.emit(mapped)
        }
    }

    class MtuChangeCallback(private val manager: OtaTransferManager) : (Int, Int) -> Unit {
        override fun invoke(mtu: Int, status: Int) {
            // Both values reach the manager unchanged, mtu first and then status.
            manager.onMtuChanged(mtu, status)
        }
    }

    class CharacteristicWriteCallback(private val manager: OtaTransferManager) : (Int) -> Unit {
        override fun invoke(status: Int) {
            manager.onCharacteristicWrite(status)
        }
    }

    /**
     * 在协程中停止 JitterBuffer。
     */
    class OtaTransferLambda(private val jitterBuffer: JitterBuffer) {
        suspend operator fun invoke(job: CoroutineScope) {
            jitterBuffer.stop()
        }
    }

    class BleNotificationCallback(private val manager: OtaTransferManager) : (ByteArray) -> Unit {
        override fun invoke(value: ByteArray) {
            manager.onBleNotification(value)
        }
    }

    class FirmwareCheckLambda(
        private val plan: Map<*, *>,
        private val stepIndex: Int,
        private val imagePathSource: RecorderBleController
    ) {
        /**
         * The conditions check is passed uncalled, as a reference bound to imagePathSource, so
         * nothing is queried at this point.
         */
        suspend operator fun invoke(job: CoroutineScope) =
            validateOtaPlan(plan, stepIndex, FirmwareConditionsRef(imagePathSource)::checkFirmwareConditions)
    }

    /**
     * 固件更新的条件查验钩子。
     */
    class FirmwareConditionsRef(private val receiver: RecorderBleController) {
        suspend fun checkFirmwareConditions() = receiver.firmwareConditions()
    }

    /**
     * 查询设备电量。
     */
    class QueryBatteryRef(private val receiver: RecorderBleController) {
        suspend fun queryBattery() = receiver.queryBattery()
    }

    /**
     * 扫描结果流：把扫到的 [BleDevice] 映射为 [ScannedDevice]，逐台记录日志后转发。
     */
    class ScanResultFlow(private val upstream: Flow<BleDevice>, private val controller: RecorderBleController) : Flow<ScannedDevice> {
        override suspend fun collect(collector: FlowCollector<ScannedDevice>) {
            upstream.collect(ScanResultCollector(collector, controller))
        }
    }

    class ScanResultCollector(
        private val collector: FlowCollector<ScannedDevice>,
        private val controller: RecorderBleController
    ) : FlowCollector<BleDevice> {
        override suspend fun emit(value: BleDevice) {
            // Only presence of clientId, serial number and model is logged, never their values.
            // rssi and manufacturer ids are logged as they are.
            val scannedDevice = controller.mapScannedDevice(value)
            RecorderLog.logDebug("RecorderScan") {
                "上报 rssi=${scannedDevice.rssi} mfr=${scannedDevice.manufacturerDataIds} " +
                "clientIdPresent=${scannedDevice.clientId.isNotBlank()} " +
                "snPresent=${scannedDevice.serialNumber.isNotBlank()} modelPresent=${scannedDevice.deviceType.isNotBlank()}"
            }
            // The device is forwarded after logging, so a failure inside mapScannedDevice skips
            // both.
            collector.emit(scannedDevice)
        }
    }

    /**
     * 错误映射钩子：蓝牙关闭转为 bluetooth_disabled 错误，其余异常原样抛出。
     */
    class ErrorMapperLambda {
        /**
         * This never returns normally and never emits, so the flow always ends with an exception.
         * Only BluetoothDisabled is wrapped, and it keeps the original as cause.
         */
        suspend operator fun invoke(collector: FlowCollector<*>, cause: Throwable): Unit {
            if (cause is BleException.BluetoothDisabled) {
                throw IllegalStateException("bluetooth_disabled", cause)
            }
            throw cause
        }
    }

}
