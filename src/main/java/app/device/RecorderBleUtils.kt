/*
 * Turns raw recorder BLE traffic into app-level values. Acknowledgement and version responses are
 * checked byte by byte. Recording and battery conditions are gathered by polling the device while
 * a notification collector counts recording-state transitions. Notifications become RecordingEvent
 * values, and OTA transfer results become RecorderFirmwareResult. readFirmwareConditions needs its
 * collector subscribed before the first status query, and it cancels that collector on every exit
 * path.
 */
package app.device

import cn.evvevia.ble.BleConstants
import cn.evvevia.ble.BleNotification
import cn.evvevia.ble.RecordingState

import com.evvevia.ota.OtaTransferResult

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/*
 * 录音设备 BLE 响应、通知与 OTA 结果的映射辅助函数。
 */

/** 确认响应的 opcode。 */
private const val CONFIRMATION_CMD: Byte = BleConstants.CMD_BIND_DEVICE
private const val CONFIRMATION_STATUS_ACK: Byte = 0x01

/** 版本响应中的组件顺序（主、WiFi、MCU）。 */
val COMPONENTS = listOf("main", "wifi", "mcu")

/**
 * 判断响应是否为成功确认：opcode 0x0B、长度 1、状态 0x01。
 */
fun isAckResponse(response: ByteArray): Boolean {
    // The response layout is opcode, length, status, so fewer than three bytes cannot hold the
    // status byte.
    if (response.size < 3) return false
    // Masking reads the length byte as unsigned (0..255) instead of as a negative Int for bytes of
    // 0x80 and above.
    val len = response[1].toInt() and 0xFF
    if (len != 1) return false
    return response[0] == CONFIRMATION_CMD && response[2] == CONFIRMATION_STATUS_ACK
}

/**
 * 将读取 0xE3 响应（`"vMAIN.WIFI.MCU"` ASCII）解析为
 * `mapOf("main" to "MAIN","wifi" to "WIFI","mcu" to "MCU")`。
 * null 当另一个 opcode 或格式错误。
 */
fun parseFirmwareVersion(raw: ByteArray): Map<String, String>? {
    if (raw.size < 2 || raw[0] != BleConstants.CMD_QUERY_VERSION) return null
    val payload = raw.drop(1)
    // Bytes are signed, so any byte of 0x80 or above is negative and fails the < 0x20 test; only
    // printable ASCII 0x20..0x7E passes.
    if (payload.any { it < 0x20 || it >= 0x7F }) return null
    val text = String(raw, 1, raw.size - 1, Charsets.US_ASCII)
    // matchEntire rejects leading or trailing text; for example, "v1.22.3" gives groups 1, 22 and
    // 3, and each part allows one to nine digits.
    val match = Regex("""v([0-9]{1,9})\.([0-9]{1,9})\.([0-9]{1,9})""").matchEntire(text) ?: return null
    // Group 0 is the whole match and is dropped; the rest pair in COMPONENTS order, so "v1.22.3"
    // becomes main=1, wifi=22, mcu=3.
    return COMPONENTS.zip(match.groupValues.drop(1)).toMap()
}

/**
 * 查询录音状态，轮询直到空闲得到确认或超时，再查询电量；
 * 结合期间观察到的录音状态转换得出最终结果。
 */
suspend fun readFirmwareConditions(
    events: Flow<BleNotification>,
    /** 查询录音状态（0x1E）并返回响应。 */
    queryStatus: suspend () -> ByteArray,
    /** 返回电量。 */
    queryBattery: suspend () -> Int?,
): RecorderFirmwareConditions = coroutineScope {
    // 收集器在查询前启动，以免错过快速的状态翻转（IDLE→REC→IDLE）。
    val lastState = AtomicReference<RecordingState?>(null)
    // A counter is kept alongside the last state because a full IDLE→REC→IDLE flip leaves the
    // state unchanged but still moves the count.
    val collectorTransitionCount = AtomicLong(0)
    // UNDISPATCHED runs this block until collect first suspends, so the subscription exists before
    // queryStatus() is called.
    val collector = launch(start = CoroutineStart.UNDISPATCHED) {
        events.collect { event ->
            if (event is BleNotification.RecordingStateChanged) {
                lastState.set(event.state)
                collectorTransitionCount.incrementAndGet()
            }
        }
    }
    try {
        // 在查询前快照状态转换计数。
        val windowStart = collectorTransitionCount.get()
        // The first query runs after the windowStart snapshot, so any transition reported during
        // or after it counts as new.
        val initialStatus = RecordResponseParser.parseRecordStatus(queryStatus())
        val initialIdle = initialStatus.idle
        // 以 1000ms 为间隔轮询，直到空闲或出现新的状态转换。
        val idleConfirmedAt = RecordResponseParser.awaitIdleConfirmation(
            initialIdle, 1000L, windowStart,
            { collectorTransitionCount.get() },
            { System.nanoTime() / 1_000_000 },
            { RecordResponseParser.parseRecordStatus(queryStatus()).idle },
        )
        // Battery is read only after idle polling finishes, whatever its outcome.
        val battery = queryBattery()
        val hasTransitionedSinceStart =
            collectorTransitionCount.get() != windowStart
        // 有转换时：最终状态不是 IDLE 则为 false，否则未知；
        // 无转换时：轮询到空闲为 true，初始状态为活动则为 false，否则未知。
        val outcome: Boolean? = if (hasTransitionedSinceStart) {
            // Once any transition is seen, polling results are ignored: a last state that is not
            // IDLE gives false, and ending at IDLE gives null.
            if (lastState.get() != RecordingState.IDLE) false else null
        } else if (idleConfirmedAt != null) {
            true
        } else if (initialStatus.accepted) {
            false
        } else {
            null
        }
        RecorderFirmwareConditions(outcome, battery)
    } finally {
        // Cancelling in finally also runs when a query throws; without it, coroutineScope would
        // keep waiting for the collector's child coroutine.
        collector.cancel()
    }
}

/** 将 [BleNotification] 映射为 [RecordingEvent]。 */
fun BleNotification.toDeviceEvent(): RecordingEvent = when (val notif = this) {
    is BleNotification.BatteryChanged -> RecordingEvent.BatteryLevelChanged(notif.level)
    is BleNotification.ChargingStateChanged -> RecordingEvent.ChargingChanged(notif.charging)
    is BleNotification.WifiStatusReport -> RecordingEvent.WifiStatusReported(notif.connected, notif.ssid)
    is BleNotification.TagReport -> RecordingEvent.TagReported(notif.duration, notif.type, notif.timestamp, notif.fileDuration)
    is BleNotification.RecordingStateChanged -> RecordingEvent.RecordingChanged(
        recording = notif.state == RecordingState.RECORDING || notif.state == RecordingState.PAUSED,
        paused = notif.state == RecordingState.PAUSED,
        durationSeconds = notif.duration,
        fileName = notif.fileName,
    )
    else -> RecordingEvent.Other
}

/**
 * 将 [OtaTransferResult] 转换为 [RecorderFirmwareResult]；失败时记录日志。
 */
fun OtaTransferResult.toTransferOutcome(): RecorderFirmwareResult {
    // Failures are logged through describeFailure, which lists the failed target, the completed
    // targets and the error message.
    if (!success) {
        AppLogger.logWarning("RecorderCard") { describeFailure(this) }
    }
    // Only target names are passed on, and they keep the order of completedTargets.
    val done = completedTargets.map { it.name }
    return RecorderFirmwareResult(
        success = success,
        completedTargets = done,
        failedTarget = failedTarget?.name,
        errorCode = if (!success) "ota_transfer_failed" else null,
    )
}

private fun describeFailure(value: OtaTransferResult): String {
    val completedNames = value.completedTargets.map { it.name }
    return "OTA transfer failed target=${value.failedTarget?.name} completed=$completedNames msg=${value.errorMessage}"
}
