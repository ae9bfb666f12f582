/*
 * Decodes an Opus recording file into a WAV file of PCM on the IO dispatcher. Source bytes are
 * read in 64 KiB chunks and fed to FrameBuffer, which hands out frames. Each frame is decoded by a
 * fresh OpusDecoder and written through WavWriter. Progress is reported only in steps of at least
 * 5%. Cleanup in finally always finalizes the WAV, so a partial file may remain after a failure.
 */
package app.device

import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AudioTranscoder(
    private val generation: AsrModel,
    private val decoderFactory: () -> OpusDecoder,
) {
    suspend fun transcode(
        source: File,
        target: File,
        onProgress: ((Float) -> Unit)?,
    ): AilyAsrDecodeResult = withContext(Dispatchers.IO) {
        require(source.isFile) { "录音文件不存在：${source.name}" }
        val sourceSize = source.length()
        val targetParent = target.absoluteFile.parentFile ?: throw IllegalArgumentException("transfer_workspace_unavailable")
        if (!targetParent.isDirectory && !targetParent.mkdirs()) throw IllegalStateException("transfer_workspace_unavailable")
        // Checked before decoding starts, so a full disk fails before any output is written.
        ensureSpace(sourceSize, targetParent.usableSpace)

        val decoder = decoderFactory()
        val wav = WavWriter(target)
        val buffer = FrameBuffer()
        val output = ByteArray(PCM_FRAME_BYTES)
        var frames = 0
        var sourceBytes = 0L
        var pcmBytes = 0L
        var lastProgress = 0f
        var completed = false
        try {
            decoder.init(generation)
            FileInputStream(source).use { input ->
                val chunk = ByteArray(64 * 1024)
                while (true) {
                    // Checks for cancellation once per chunk, so cancelling stops the read loop
                    // between chunks.
                    coroutineContext.ensureActive()
                    val count = input.read(chunk)
                    if (count < 0) break
                    if (count == 0) continue
                    sourceBytes += count
                    buffer.feed(chunk.copyOf(count)) { frame ->
                        val pcmLength = decoder.decodeOpusToPcm(frame, output)
                        // Rejects empty, oversized or odd-length decoder output, since 16-bit
                        // samples need an even byte count.
                        check(pcmLength in 1..PCM_FRAME_BYTES && pcmLength % 2 == 0) {
                            "文件音频解码返回无效 PCM 字节数：$pcmLength"
                        }
                        wav.writePcm(output, pcmLength)
                        frames += 1
                    }
                    if (onProgress != null) {
                        val progress = (sourceBytes.toFloat() / sourceSize).coerceIn(0f, 1f)
                        // Throttles callbacks, e.g. 0.03 is skipped and 0.06 is reported.
                        if (progress - lastProgress >= 0.05f) {
                            onProgress(progress)
                            lastProgress = progress
                        }
                    }
                }
            }
            completed = true
        } finally {
            buffer.clear()
            output.fill(0)
            // runCatching stops a failing close from skipping wav.finish below.
            runCatching { decoder.close() }
            pcmBytes = wav.finish()
            if (completed) {
                // The remainder after whole 400-byte units, e.g. 1000 source bytes leaves 200.
                val residual = sourceBytes % FRAME_BYTES.toLong()
                AppLogger.logDebug("RecorderCard") { "文件解码结束：源=${source.name}（${sourceBytes} 字节）→ ${target.name}（${pcmBytes} 字节 PCM），帧数=$frames，丢弃残字节=$residual，麦克风代数=$generation" }
            }
        }
        // The path is null when no PCM was written. Seconds are truncated, e.g. 95999 bytes gives
        // 2.
        AilyAsrDecodeResult(
            path = if (pcmBytes > 0) target.absolutePath else null,
            pcmBytes = pcmBytes,
            frames = frames,
            sourceBytes = sourceBytes,
            decodedSeconds = (pcmBytes / PCM_BYTES_PER_SECOND.toLong()).toInt(),
        )
    }

    companion object {
        private const val PCM_FRAME_BYTES = 3200
        private const val FRAME_BYTES = 400
        private const val PCM_BYTES_PER_SECOND = 32000
    }
}
