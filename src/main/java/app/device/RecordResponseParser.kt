/*
 * Validates and decodes byte-array responses from a recording device, where byte 0 echoes the
 * command and later bytes carry status flags and payload. Parsers return values, and checkers
 * return nothing but throw on mismatch. Malformed device responses raise IllegalStateException
 * through check or error. Bad caller arguments raise IllegalArgumentException through require. The
 * class holds no state, and awaitIdleConfirmation separately gates a clock reading on a timed
 * confirmation and an unchanged revision.
 */
package app.device

import cn.evvevia.ble.BleConstants
import cn.evvevia.ble.RecordingMode
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** 解析录音、实时上传、设置和轮询响应。 */
object RecordResponseParser {
    /** 解码 UTF-8 字节并拒绝无效序列；保持文件名编码失败的 cause。 */
    fun decodeUtf8(bytes: ByteArray, offset: Int, length: Int): String =
        try {
            // A fresh decoder reports malformed input by default, so bad bytes throw instead of
            // becoming replacement characters as String(bytes, UTF_8) would.
            Charsets.UTF_8
                .newDecoder()
                .decode(ByteBuffer.wrap(bytes, offset, length))
                .toString()
        } catch (error: CharacterCodingException) {
            throw IllegalStateException("录音响应文件名不是有效的 UTF-8", error)
        }

    /** 从录音状态事件中提取录音来源；未知或短帧直接忽略。 */
    fun parseRecordSource(bytes: ByteArray?): RecordingMode? =
        if (
            bytes == null ||
            bytes.size < 3 ||
            bytes[0] != BleConstants.CMD_QUERY_RECORDING_MODE ||
            bytes[1] != 0x01.toByte()
        ) {
            null
        } else {
            // Masking makes the byte unsigned so 0x11 compares as an Int, and any other value
            // yields null rather than an error.
            when (bytes[2].toInt() and 0xFF) {
                0x01 -> RecordingMode.LOCAL
                0x11 -> RecordingMode.REAL_TIME
                else -> null
            }
        }

    /** 解析启动录音响应中的 UTF-8 文件名。 */
    fun parseFileName(response: ByteArray): String {
        // Size above 3 guarantees at least one name byte after the three header bytes.
        check(response.size > 3 && response[0] == BleConstants.CMD_START_RECORDING && response[1] == 0x01.toByte() && response[2] == 0x01.toByte()) {
            "启动录音失败或响应格式无效"
        }
        // Only leading and trailing NUL padding is trimmed, so "a\0\0" becomes "a" but "a\0b"
        // fails the following check.
        return decodeUtf8(response, 3, response.size - 3)
            .trim('\u0000')
            .also { check(it.isNotBlank() && '\u0000' !in it) { "启动录音响应缺少有效文件名" } }
    }

    /** 解析录音状态查询响应；字段不完整时抛出异常。 */
    fun parseRecordStatus(response: ByteArray): AilyRecordingStatus {
        check(response.size >= 2 && response[0] == BleConstants.CMD_QUERY_RECORDING_STATUS) { "查询录音状态响应格式无效" }
        return when (response[1]) {
            // Status 0x00 means idle and carries no duration or name, so no further length check
            // is needed.
            0x00.toByte() -> AilyRecordingStatus(accepted = false, durationSeconds = null, fileName = null, idle = true)
            0x01.toByte() -> {
                check(response.size >= 5) { "查询录音状态失败或响应字段不完整" }
                // Big-endian unsigned 16-bit value: bytes 0x01, 0x2C give 300 seconds.
                val duration = ((response[2].toInt() and 0xFF) shl 8) or (response[3].toInt() and 0xFF)
                val fileNameLength = response[4].toInt() and 0xFF
                // The name length comes from byte 4, and any bytes after the name are ignored.
                check(response.size >= 5 + fileNameLength) { "查询录音状态响应的文件名被截断" }
                AilyRecordingStatus(
                    accepted = true,
                    durationSeconds = duration,
                    fileName = decodeUtf8(response, 5, fileNameLength),
                )
            }
            else -> error("查询录音状态失败或响应字段不完整")
        }
    }

    /** 校验实时上传响应的 opcode 与成功标志。 */
    fun checkUploadResponse(response: ByteArray, opcode: Int) {
        // The first byte is compared unsigned, so opcode must be given as 0..255, and a negative
        // opcode can never match.
        check(
            response.size >= 2 &&
                (response[0].toInt() and 0xFF) == opcode &&
                response[1] == 0x01.toByte(),
        ) { "实时上传响应失败或 opcode 不匹配" }
    }

    /** 校验录音控制子命令的字节长度与确认字段。 */
    fun checkRecordControlResponse(response: ByteArray, subcommand: Int) {
        // Checks the caller's argument before the response, so an out-of-range subcommand throws
        // IllegalArgumentException even when the response is malformed.
        require(subcommand in 0..2) { "录音控制子命令必须为 0、1 或 2" }
        check(
            response.size >= 3 &&
                response[0] == BleConstants.CMD_STOP_PAUSE_RECORDING &&
                response[1] == subcommand.toByte() &&
                response[2] != 0x00.toByte(),
        ) { "录音控制失败或响应子命令不匹配" }
    }

    /** 校验录音模式 0-255 的响应回显。 */
    fun checkRecordModeResponse(response: ByteArray, mode: Int) {
        require(mode in 0..255) { "录音模式必须在 0 到 255 之间" }
        check(
            response.size >= 3 &&
                response[0] == BleConstants.CMD_SET_RECORDING_MODE &&
                (response[1].toInt() and 0xFF) == mode &&
                response[2] == 0x01.toByte(),
        ) { "设置录音模式失败或响应模式不匹配" }
    }

    /**
     * 在超时内执行 confirm；成功且 currentRevision 仍返回 revision 时返回执行前读取的 clock 值，
     * 否则返回 null。超时和其他异常视为失败，取消继续向调用方传播。
     */
    suspend fun awaitIdleConfirmation(
        idle: Boolean,
        timeoutMillis: Long,
        revision: Long,
        currentRevision: () -> Number,
        clock: () -> Number,
        confirm: suspend () -> Boolean,
    ): Long? {
        // Returns before calling clock or confirm.
        if (!idle || timeoutMillis <= 0L) return null
        // Read before confirm runs; this pre-confirm value is what gets returned.
        val confirmedAt = clock().toLong()
        val confirmed =
            try {
                // When the timeout elapses, withTimeout throws TimeoutCancellationException, which
                // the first catch turns into false.
                withTimeout(timeoutMillis) { confirm() }
            } catch (timeout: TimeoutCancellationException) {
                false
            } catch (exception: CancellationException) {
                // TimeoutCancellationException is a subclass of CancellationException, so it must
                // be caught first. This clause rethrows real cancellation before the generic
                // Exception handler can swallow it.
                throw exception
            } catch (exception: Exception) {
                false
            }
        // currentRevision is read only after confirm, so a change during confirm yields null.
        return confirmedAt.takeIf { confirmed && currentRevision().toLong() == revision }
    }

    /**
     * Only range-checks a timeout that must fit in one unsigned byte, throwing
     * IllegalArgumentException outside 0..255.
     */
    fun checkTimeoutSeconds(seconds: Int) {
        require(seconds in 0..255) { "录音超时时间必须在 0 到 255 秒之间" }
    }

}
