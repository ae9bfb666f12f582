/*
 * Streams raw recorder fragments through an Opus decoder and reports a normalized level for each
 * decoded frame, and optionally asks the device to start a temporary real-time upload. upload
 * initializes a decoder, then launches a collector job that reads the transport's recording stream
 * and passes fragments to FrameBuffer, whose callback decodes each frame into a shared PCM buffer.
 * Each frame's RMS level and age go to onLevel, and errors inside the job go to onFailure rather
 * than being thrown. The job, isUploading and uploaded are shared with stopUpload, which must run
 * before another upload because upload refuses to start while a job is set.
 */
package app.device

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.math.sqrt

/** 管理临时实时采样上传，并把原始分片转成业务层可消费的电平样本。 */
class RecorderWaveformUploader(
    private val transport: RecorderBackend,
    private val scope: CoroutineScope,
    private val decoderFactory: () -> OpusDecoder,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = { nowMillis() },
) {
    // Set only once decoder init succeeds, so a failed init leaves it null and upload can be
    // retried; stopUpload clears it.
    private var job: Job? = null
    // Set before the start request, so a failed or timed-out start leaves it true and stopUpload
    // still sends a stop.
    var isUploading: Boolean = false
        private set
    // True only after the device confirmed the start; every stopUpload clears it.
    private var uploaded = false

    /** 启动独立解码管线；force 为 true 时再请求临时实时上传。 */
    suspend fun upload(
        model: AsrModel,
        force: Boolean,
        onLevel: (Double, Long) -> Unit,
        onFailure: (PhaseException) -> Unit,
    ) {
        check(job == null) { "waveform_already_active" }
        val decoder = decoderFactory()
        try {
            withContext(dispatcher) { decoder.init(model) }
        } catch (error: CancellationException) {
            // The decoder is closed before cancellation propagates so it is not leaked;
            // runCatching keeps a close failure from replacing the cancellation.
            runCatching { decoder.close() }
            throw error
        } catch (error: Exception) {
            runCatching { decoder.close() }
            throw PhaseException(
                "decoder",
                if (error is GateBusyException) "decoder_occupied" else "decoder_init_failed",
                error,
            )
        }
        // UNDISPATCHED runs the body on the caller's thread up to its first suspension, so
        // collection is already subscribed before the start request below is sent.
        job = scope.launch(dispatcher, CoroutineStart.UNDISPATCHED) {
            val frames = FrameBuffer()
            // Reused for every frame; a decode reporting more than 3200 bytes fails the size check
            // and counts as invalid.
            val pcm = ByteArray(3200)
            var stage = "subscribe"
            var receivedBytes = 0L
            var decodedFrames = 0L
            var invalidFrames = 0
            // Receive time of the oldest fragment whose bytes are not yet fully decoded, used as
            // the start of sampleAge.
            var pendingSince: Long? = null
            // Backdated by the interval, so the first fragment already triggers a stats log.
            var lastLogAt = clock() - 5_000L
            try {
                AppLogger.logDebug("RecorderWaveform") { waitingMessage() }
                transport.recordingStream().collect { fragment ->
                    if (fragment.isEmpty()) return@collect
                    val receivedAt = clock()
                    if (receivedBytes == 0L) {
                        AppLogger.logDebug("RecorderWaveform") { firstFragmentMessage(fragment.size) }
                    }
                    receivedBytes += fragment.size
                    if (pendingSince == null) pendingSince = receivedAt
                    frames.feed(fragment) { frame ->
                        stage = "decoder"
                        val pcmBytes = decoder.decodeOpusToPcm(frame, pcm)
                        if (pcmBytes > 0 && pcmBytes <= pcm.size && pcmBytes % 2 == 0) {
                            invalidFrames = 0
                            decodedFrames++
                            var energy = 0.0
                            // Little-endian signed 16-bit: the low byte is masked, and toShort
                            // restores the sign. Bytes 0x00, 0x80 give -32768.
                            for (index in 0 until pcmBytes step 2) {
                                val value =
                                    ((pcm[index].toInt() and 0xFF) or
                                        (pcm[index + 1].toInt() shl 8))
                                        .toShort()
                                        .toDouble()
                                energy += value * value
                            }
                            val sampleAge =
                                (clock() - (pendingSince ?: receivedAt)).coerceAtLeast(0L)
                            if (decodedFrames == 1L) {
                                AppLogger.logDebug("RecorderWaveform") { frameDecodedMessage(pcmBytes, sampleAge) }
                            }
                            // RMS divided by full scale: a constant sample of 16384 yields 0.5.
                            // pcmBytes / 2 is at least 1 because pcmBytes is positive and even.
                            onLevel(sqrt(energy / (pcmBytes / 2)) / 32768.0, sampleAge)
                        } else if (++invalidFrames >= 3) {
                            throw PhaseException("decoder", "decode_failed")
                        }
                        // Leftover bytes after this frame belong to the current fragment. Example:
                        // half a frame arrives at 100 and the rest at 140, and a decode at 145
                        // reports an age of 45.
                        pendingSince = receivedAt
                        stage = "receiving"
                    }
                    // An empty buffer means nothing is pending, so the next fragment starts a
                    // fresh age.
                    if (frames.bufferPosition == 0) pendingSince = null
                    stage = "receiving"
                    if (clock() - lastLogAt >= 5_000L) {
                        lastLogAt = clock()
                        AppLogger.logDebug("RecorderWaveform") {
                            statsMessage(receivedBytes, decodedFrames, invalidFrames)
                        }
                    }
                }
                // Normal completion of the stream is still reported as a failure.
                onFailure(PhaseException("receiving", "stream_failed"))
            } catch (error: CancellationException) {
                // Cancellation from stopUpload is rethrown so it is not reported through
                // onFailure.
                throw error
            } catch (error: Exception) {
                // A PhaseException keeps its own phase; anything else is tagged with the stage
                // that was running.
                val phase = error as? PhaseException
                    ?: PhaseException(
                        stage,
                        if (stage == "decoder") {
                            "decode_failed"
                        } else {
                            "stream_failed"
                        },
                        error,
                    )
                AppLogger.logError("RecorderWaveform") { degradedMessage(phase) }
                onFailure(phase)
            } finally {
                AppLogger.logDebug("RecorderWaveform") {
                    endMessage(receivedBytes, decodedFrames, invalidFrames)
                }
                // Runs on every exit, including cancellation, so the decoder is closed only after
                // collection stops.
                frames.clear()
                pcm.fill(0)
                runCatching { decoder.close() }
            }
        }
        if (force) {
            isUploading = true
            try {
                AppLogger.logDebug("RecorderWaveform") { startMessage() }
                transport.startRealTimeUpload()
                AppLogger.logDebug("RecorderWaveform") { answeredMessage() }
                uploaded = true
                isUploading = false
            } catch (error: TimeoutCancellationException) {
                throw PhaseException("upload", "upload_unconfirmed", error)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                throw PhaseException("upload", "upload_unconfirmed", error)
            }
        }
    }

    suspend fun stopUpload(force: Boolean) {
        try {
            // When force is false, no stop is sent and only the job is cancelled.
            if (force) {
                try {
                    // An unconfirmed request or a failed stop leaves isUploading set, and the
                    // device may be uploading, so a stop is sent then too.
                    if ((uploaded || isUploading) && transport.isConnected) {
                        transport.stopRealTimeUpload()
                        isUploading = false
                    }
                } catch (error: Exception) {
                    // uploaded is cleared in finally, so isUploading carries the need for a stop
                    // to a later call.
                    if (uploaded) isUploading = true
                    throw error
                }
            }
        } finally {
            uploaded = false
            // NonCancellable lets the cancel and join finish even if the caller is cancelled, so
            // job is cleared only after the collector has closed the decoder.
            withContext(NonCancellable) {
                job?.cancelAndJoin()
            }
            job = null
        }
    }

    private companion object {
        /** 默认时钟：单调时钟的毫秒值。 */
        private fun nowMillis(): Long = System.nanoTime() / 1_000_000L
        private fun startMessage(): String = "请求临时实时上传 opcode=0x30"
        private fun answeredMessage(): String = "临时实时上传已应答 opcode=0x30"
        private fun waitingMessage(): String = "开始等待实时数据 receivedBytes=0 decodedFrames=0"
        private val degradedMessage: (PhaseException) -> String = { phase -> "观察降级 phase=${phase.phase} reason=${phase.reason}" }
        private val endMessage: (Long, Long, Int) -> String = { receivedBytes, decodedFrames, invalidFrames -> "观察结束 receivedBytes=$receivedBytes decodedFrames=$decodedFrames invalidFrames=$invalidFrames" }
        private val firstFragmentMessage: (Int) -> String = { bytes -> "收到首个原始分片 bytes=$bytes" }
        private val frameDecodedMessage: (Int, Long) -> String = { pcmBytes, sampleAgeMs -> "首帧解码完成 pcmBytes=$pcmBytes sampleAgeMs=$sampleAgeMs" }
        private val statsMessage: (Long, Long, Int) -> String = { receivedBytes, decodedFrames, invalidFrames -> "观察统计 receivedBytes=$receivedBytes decodedFrames=$decodedFrames invalidFrames=$invalidFrames" }
    }
}
