/*
 * Runs one scan and reports scanned devices through ScanResultCollector. Preconditions are checked
 * in order: the previous job is joined, the scope is checked, and pending retirement is refused.
 * Only then is scannedModels cleared and collection started. Any failure other than cancellation
 * becomes a scanError event instead of propagating.
 */
package app.device

import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/**
 * 内层挂起块 - 扫描执行体
 *
 * 执行流程：
 * 1. 等待上一个 Job 结束
 * 2. 检查当前作用域
 * 3. 检查是否有待退役的设备在处理中
 * 4. 清空待连接任务表
 * 5. 收集扫描结果；失败时上报 scanError 事件
 */
internal class ScanTask(
    private val job: Job?,
    private val controller: DeviceController,
    private val scopeId: String,
    private val scanId: String
) {
    suspend fun invoke() {
        try {
            // Joining first means this scan never starts while the previous job is still running.
            job?.join()
            controller.checkScopeActive(scopeId)
            if (controller.retiring) {
                throw IllegalStateException("device_retirement_pending")
            }
            controller.scannedModels.clear()
            controller.getOrCreateDeviceClient().scanDevices()
                .collect(ScanResultCollector(controller, scopeId, scanId))
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            AppLogger.logWarning("RecorderScan", exception) { "扫描失败" }
            controller.emitEvent(
                mapOf(
                    "scopeId" to scopeId,
                    "kind" to "scanError",
                    "scanId" to scanId,
                    "code" to when {
                        // A SecurityException maps to scan_permission_denied, and a message of
                        // exactly "bluetooth_disabled" keeps that code. Anything else, including
                        // the retirement IllegalStateException, becomes aily_scan_failed.
                        exception is SecurityException -> "scan_permission_denied"
                        exception.message == "bluetooth_disabled" -> "bluetooth_disabled"
                        else -> "aily_scan_failed"
                    },
                    "message" to (exception.message ?: exception.javaClass.simpleName)
                )
            )
        }
    }
}
