/*
 * Checks an OTA plan before flashing. Each target file must have its declared size and match its
 * SHA-256 hash, plus its MD5 hash if one is given, while the recorder must be idle with enough
 * battery. validateOtaPlan reads the recorder state, verifies the files, then reads the state
 * again, so a recording that starts or battery that drains during hashing still fails. Failures
 * surface as exceptions carrying short error codes. On success it returns the canonical absolute
 * path for each target, in plan order.
 */
package app.device

import cn.evvevia.ble.BleConstants
import kotlinx.coroutines.ensureActive
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlin.io.use

internal suspend fun validateOtaPlan(
    plan: Map<String, RecorderFirmwarePackage>,
    minBattery: Int,
    stateProvider: suspend () -> RecorderFirmwareConditions
): Map<String, String> {
    val state = stateProvider()
    // A null idle flag means the state is unknown, and it fails instead of being treated as idle.
    val checked = verifyPlanFiles(plan, state.battery, minBattery, state.idle ?: error("ota_recording_state_unverified"))
    // 文件校验完成后再次确认录音机状态与电量
    val latest = stateProvider()
    require(latest.idle ?: error("ota_recording_state_unverified")) { "ota_recording_active" }
    val battery = latest.battery
    require(battery != null && battery in 0..100 && battery >= minBattery) { "ota_battery_insufficient_or_unknown" }
    return checked
}

/**
 * Accepts a response only if byte 0 is the app-tag command and byte 1 is 0x01, and returns it
 * unchanged.
 */
internal fun requireConfirmedResponse(response: ByteArray): ByteArray { require(response.size >= 2 && response[0] == BleConstants.CMD_APP_TAG && response[1] == 0x01.toByte()) { "tag_mark_unconfirmed" }; return response }

internal suspend fun verifyPlanFiles(plan: Map<String, RecorderFirmwarePackage>, battery: Int?, minBattery: Int, recordingIdle: Boolean): Map<String, String> {
    // An empty plan fails. The plan may hold up to three targets, each one of MAIN, WIFI or MCU.
    require(plan.isNotEmpty() && plan.size <= 3 && plan.keys.all { it in setOf("MAIN", "WIFI", "MCU") }) { "ota_plan_invalid" }
    require(recordingIdle) { "ota_recording_active" }
    require(minBattery in 0..100 && battery != null && battery in 0..100 && battery >= minBattery) { "ota_battery_insufficient_or_unknown" }
    val result = linkedMapOf<String, String>()
    plan.forEach { (target, pkg) ->
        coroutineContext.ensureActive()
        val file = File(pkg.path).canonicalFile
        // The size must be between 1 byte and 32 MiB and equal the file's length on disk.
        require(pkg.size in 1L..33_554_432L && file.isFile && file.canRead() && file.length() == pkg.size) { "ota_file_size_invalid" }
        require(Regex("[a-fA-F0-9]{64}").matches(pkg.sha256)) { "ota_file_hash_invalid" }
        pkg.md5?.let { require(Regex("[a-fA-F0-9]{32}").matches(it)) { "ota_file_hash_invalid" } }
        val shaDigest = MessageDigest.getInstance("SHA-256")
        val md5Digest = pkg.md5?.let { MessageDigest.getInstance("MD5") }
        var read = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                coroutineContext.ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                read += count
                // Fails as soon as more bytes are read than declared, which catches a file that
                // grew after the length check.
                require(read <= pkg.size) { "ota_file_size_invalid" }
                shaDigest.update(buffer, 0, count)
                md5Digest?.update(buffer, 0, count)
            }
        }
        require(read == pkg.size) { "ota_file_size_invalid" }
        // With no MD5, the MD5 term evaluates to null != false, which is true, so SHA-256 alone
        // decides.
        require(shaDigest.digest().toHexString().equals(pkg.sha256, ignoreCase = true) && md5Digest?.digest()?.toHexString()?.equals(pkg.md5, ignoreCase = true) != false) { "ota_file_checksum_failed" }
        result[target] = file.absolutePath
    }
    return result
}

/**
 * Writes each byte as two lowercase hex digits; for example, 0x0A becomes 0a.
 */
internal fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
