/*
 * Filters each scanned device through LinkChain and reports only the matches as device events. For
 * each match, the device's model is recorded in scannedModels under its MAC address.
 */
package app.device

import kotlinx.coroutines.flow.FlowCollector

/**
 * 扫描结果收集器
 *
 * 接收扫描到的设备结果并进行过滤，
 * 匹配成功的设备记录待连接任务并上报扫描事件
 */
internal class ScanResultCollector(
    private val controller: DeviceController,
    private val scopeId: String,
    private val scanId: String
) : FlowCollector<AilyScannedDevice> {

    override suspend fun emit(value: AilyScannedDevice) {
        handleCandidate(value)
    }

    private suspend fun handleCandidate(device: AilyScannedDevice) {
        // A null match filters the device out: it is logged at debug level only, with no model
        // stored and no event emitted.
        val match = LinkChain().resolveForDevice(device)
        if (match == null) {
            AppLogger.logDebug("RecorderScan") { describeCandidate(device) }
            return
        }
        // Blank device types are skipped, so any existing entry for that MAC is kept rather than
        // overwritten.
        if (device.deviceType.isNotBlank()) {
            controller.scannedModels[device.macAddress] = device.deviceType
        }

        // match.fields is added last, so any key it shares with the base map, for example "name",
        // replaces the scanned value.
        val fields = mapOf(
            "kind" to "device",
            "scopeId" to scopeId,
            "scanId" to scanId,
            "id" to device.macAddress,
            "name" to device.name,
            "rssi" to device.rssi,
            "sn" to device.serialNumber,
            "model" to device.deviceType,
            "clientId" to device.clientId
        ) + match.fields
        controller.emitEvent(fields)
    }

    companion object {
        /**
         * 格式化候选设备被过滤时的诊断描述
         *
         * 记录当前设备的厂商数据标识以便排查兼容性问题。
         */
        private fun describeCandidate(device: AilyScannedDevice): String {
            return "候选过滤：未命中厂商标记 mfr=${device.manufacturerDataIds}"
        }
    }
}
