/*
 * Captures the recorder's live audio. startCapture initialises a fresh decoder on the io
 * dispatcher, then launches one job that collects recordingStream and cuts fragments into frames
 * with FrameBuffer. Each frame is decoded into a reused buffer, and every valid result goes to
 * onPcm. The job, the counters and any failure message live here between calls. Calls must pair:
 * startCapture, then stopCapture, which cancels the job and returns the counters before another
 * start is accepted.
 */
package app.device

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Real-time capture: collects the recorder's live Opus stream, decodes each 400-byte frame to
 * 3200 bytes of 16 kHz PCM and hands it on. Modelled on RecorderWaveformUploader.
 */
class LiveRecorder(
    private val client: RecorderBackend,
    private val scope: CoroutineScope,
    private val decoderFactory: () -> OpusDecoder,
    private val io: CoroutineDispatcher,
) {
    /**
     * Non-null from a successful startCapture until stopCapture. It stays set after the collector
     * fails on its own, so isBusy remains true until stopCapture.
     */
    private var job: Job? = null
    private var receivedBytes = 0L
    private var pcmBytes = 0L
    private var droppedChunks = 0
    private var failure: String? = null

    fun isCapturing(): Boolean = job?.isActive == true

    /** Busy from start until stopCapture has wound the pipeline down. */
    fun isBusy(): Boolean = job != null

    /**
     * onPcm receives the rate 16000 and its own copy of the decoded bytes, called on the collector
     * coroutine.
     */
    suspend fun startCapture(model: AsrModel, onPcm: (Int, ByteArray) -> Unit) {
        check(job == null) { "recording_already_active" }
        // A new decoder for each capture; it is closed here if init fails, otherwise in the job's
        // finally.
        val decoder = decoderFactory()
        try {
            withContext(io) { decoder.init(model) }
        } catch (error: CancellationException) {
            // Closes the decoder but rethrows the cancellation as it is, so it is not wrapped as
            // aily_capture_failed.
            runCatching { decoder.close() }
            throw error
        } catch (error: Exception) {
            runCatching { decoder.close() }
            throw IllegalStateException("aily_capture_failed", error)
        }
        // Reset only after init succeeds, so a failed start leaves the previous capture's figures
        // in place.
        receivedBytes = 0L
        pcmBytes = 0L
        droppedChunks = 0
        failure = null
        // UNDISPATCHED subscribes before the caller starts the device stream.
        job = scope.launch(io, CoroutineStart.UNDISPATCHED) {
            val frames = FrameBuffer()
            // Reused for every frame, which is why each result is copied before onPcm.
            val pcm = ByteArray(3200)
            try {
                client.recordingStream().collect { fragment ->
                    receivedBytes += fragment.size
                    frames.feed(fragment) { frame ->
                        val length = decoder.decodeOpusToPcm(frame, pcm)
                        // A frame that gives no whole 16-bit samples is dropped.
                        if (length > 0 && length <= pcm.size && length % 2 == 0) {
                            pcmBytes += length
                            onPcm(16000, pcm.copyOf(length))
                        } else droppedChunks++
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation from stopCapture is not recorded as a failure.
                throw error
            } catch (error: Exception) {
                failure = error.message ?: error.javaClass.simpleName
            } finally {
                frames.clear()
                runCatching { decoder.close() }
            }
        }
    }

    suspend fun stopCapture(): CaptureResult {
        // NonCancellable lets the join finish even if the caller is cancelled, so the counters are
        // final and the decoder is closed before they are read.
        job?.let { withContext(NonCancellable) { it.cancelAndJoin() } }
        job = null
        return CaptureResult(pcmBytes, receivedBytes, droppedChunks, failure)
    }
}
