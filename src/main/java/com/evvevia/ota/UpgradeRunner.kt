/*
 * Runs one OTA upgrade in a single suspend call and reports the outcome as an OtaTransferResult.
 * It reads paths from firmwarePaths and hands file transfer, MD5 hashing, MTU negotiation and chip
 * triggering to the shared OtaTransferManager. progressCallback is passed straight through to both
 * transfer and trigger. Expected failures come back as a result, and cancellation and unexpected
 * errors are thrown.
 */
package com.evvevia.ota

import app.ota.OtaLocalFirmware
import app.ota.toHexString
import cn.evvevia.logging.AilyLog
import java.io.File
import java.util.concurrent.CancellationException

/**
 * OTA 升级流程编排器。
 *
 * 校验 → MTU 协商 → 按 MCU/WIFI/MAIN 顺序逐个传输固件 → 逐芯片触发升级。
 */
internal class UpgradeRunner(
    private val firmwarePaths: Map<OtaChipTarget, String>,
    private val transferManager: OtaTransferManager,
    private val progressCallback: (OtaExecutionUpdate) -> Unit,
) {
    /** 运行升级，返回升级结果。 */
    suspend fun run(): OtaTransferResult {
        // This check sits outside the try, so an empty map throws IllegalArgumentException without
        // any OTA_UPGRADE_FAILED log.
        require(firmwarePaths.isNotEmpty()) { "至少指定一个 OTA 升级目标" }
        AilyLog.i(
            "OtaTransferManager",
            "runUpgrade: 开始升级, targets=${firmwarePaths.keys}, " +
                "currentMtu=${transferManager.mtu}, gatt=${transferManager.gatt != null}"
        )
        AilyLog.critical(
            "OTA_UPGRADE_STARTED",
            "targets=${firmwarePaths.keys.joinToString(",") { it.name }}"
        )
        // A linked set keeps targets in insertion order and ignores duplicates, so a target added
        // after transfer and again after trigger appears once. On OtaException this partly filled
        // set is returned.
        val completedTargets = linkedSetOf<OtaChipTarget>()
        return try {
            val negotiatedMtu = transferManager.requestMtu(503)
            AilyLog.i(
                "OtaTransferManager",
                "runUpgrade: MTU协商完成, mtu=${negotiatedMtu}"
            )
            // A return inside try is not caught, so this ends the run with no completed targets.
            if (negotiatedMtu < 503) {
                AilyLog.critical(
                    "OTA_UPGRADE_FAILED",
                    "reason=mtu_negotiation_failed"
                )
                return OtaTransferResult(
                    success = false,
                    completedTargets = emptySet(),
                    errorMessage = "设备未协商到 503 MTU，当前 $negotiatedMtu"
                )
            }

            val orderedTargets = listOf(OtaChipTarget.MCU, OtaChipTarget.WIFI, OtaChipTarget.MAIN)
            val localFirmwares = orderedTargets.mapNotNull { target ->
                val path = firmwarePaths[target] ?: return@mapNotNull null
                val file = File(path)
                // mapNotNull is inline, so this return leaves run itself. The first missing file
                // aborts the run before any transfer.
                if (!file.exists()) {
                    AilyLog.critical("OTA_UPGRADE_FAILED", "target=${target.name} reason=file_missing")
                    return OtaTransferResult(
                        success = false,
                        completedTargets = emptySet(),
                        failedTarget = target,
                        errorMessage = "${target.displayName} 固件文件不存在: $path"
                    )
                }
                val md5 = transferManager.computeMd5(file)
                AilyLog.i(
                    "OtaTransferManager",
                    "runUpgrade: 固件 ${target.displayName}, size=${file.length()}, md5=${md5.toHexString()}"
                )
                OtaLocalFirmware(target = target, file = file, md5Bytes = md5)
            }

            // Fails when no key is MCU, WIFI or MAIN. The exception reaches the generic catch,
            // which logs it and rethrows.
            require(localFirmwares.isNotEmpty()) { "至少指定一个 OTA 升级目标" }
            // Progress is measured against the sum of all files. For example, files of 100 and 300
            // bytes give totalBytes 400.
            val totalBytes = localFirmwares.sumOf { it.file.length() }
            var completedBytes = 0L

            for (firmware in localFirmwares) {
                // The returned count is passed as sentBytesBefore to the next call, so progress
                // keeps adding up across files.
                completedBytes = transferManager.sendFirmware(
                    firmware = firmware,
                    totalBytes = totalBytes,
                    sentBytesBefore = completedBytes,
                    onUpdate = progressCallback
                )
                completedTargets += firmware.target
            }

            // Trigger order comes from transferManager.chipTargets, limited to the requested keys,
            // not from the transfer order. A target counts only after triggerUpgrade returns.
            for (target in transferManager.chipTargets.filter { it in firmwarePaths.keys }) {
                transferManager.triggerUpgrade(target, progressCallback)
                completedTargets += target
                AilyLog.critical(
                    "OTA_TARGET_COMPLETED",
                    "target=${target.name}"
                )
            }

            OtaTransferResult(
                success = true,
                completedTargets = completedTargets,
            )
        } catch (e: CancellationException) {
            // This catch must stay before the Exception catch, because CancellationException is an
            // Exception subtype.
            throw e
        } catch (e: OtaException) {
            // With no else branch, a new OtaException subtype needs its own branch here.
            val failureTarget = when (e) {
                is OtaException.PrepareFailed -> e.target
                is OtaException.VerifyFailed -> e.target
                is OtaException.TriggerFailed -> e.target
            }
            AilyLog.critical(
                "OTA_UPGRADE_FAILED",
                "target=${failureTarget.name}",
                e
            )
            OtaTransferResult(
                success = false,
                completedTargets = completedTargets,
                failedTarget = failureTarget,
                errorMessage = e.message
            )
        } catch (e: Exception) {
            // Other errors, including the failed require check inside the try, are logged and then
            // rethrown rather than returned.
            AilyLog.critical(
                "OTA_UPGRADE_FAILED",
                "target=unknown",
                e
            )
            throw e
        }
    }

}
