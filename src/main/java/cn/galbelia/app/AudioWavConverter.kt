/*
 * Decodes the first audio track of a media file into a 16 kHz mono 16-bit little-endian WAV file,
 * and reads a track's duration in milliseconds. decodeToWav runs the MediaExtractor-to-MediaCodec
 * loop. decodeSamples turns each decoded buffer into averaged mono floats and feeds them to an
 * AudioResampler, whose callback appends PCM bytes to a buffered file stream. The WAV header is
 * first written with a zero data size, then rewritten in place once the sample count is known.
 * Errors are mapped to AudioImportException codes, and the output file is deleted unless the
 * conversion reached its end.
 */
package cn.galbelia.app

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import app.device.AudioResampler
import app.device.WavWriter
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object AudioWavConverter {
    /**
     * Returns the number of 16 kHz samples written, and throws "audio_import_too_long" as soon as
     * the count would exceed maxSamples.
     */
    fun decodeToWav(source: String, destination: String, maxSamples: Long): Long {
        val sourceFile = File(source)
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            throw OmiAudioImportPlugin.AudioImportException("audio_import_io_error")
        }

        val targetFile = File(destination)
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        // Set only after the final header is written; the finally block deletes the output file
        // while this is false.
        var completed = false

        try {
            try {
                extractor.setDataSource(source)
            } catch (error: Exception) {
                throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
            }

            val trackInfo = findAudioTrack(extractor)
            val mime = trackInfo.second.getString(MediaFormat.KEY_MIME)
                ?: throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
            val trackIndex = trackInfo.first
            extractor.selectTrack(trackIndex)

            // These defaults apply only when the track format lacks the key.
            // INFO_OUTPUT_FORMAT_CHANGED can replace them before any PCM arrives.
            var sourceRate = trackInfo.second.getFormatInt(MediaFormat.KEY_SAMPLE_RATE, 16000)
            var sourceChannels = trackInfo.second.getFormatInt(MediaFormat.KEY_CHANNEL_COUNT, 1)
            var sourceEncoding = trackInfo.second.getFormatInt(
                MediaFormat.KEY_PCM_ENCODING,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (sourceRate <= 0 || sourceChannels <= 0) {
                throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
            }
            val decoder = try {
                // The codec is stored before configure and start, so the finally block can release
                // a codec that was created but failed to start.
                MediaCodec.createDecoderByType(mime).also { created ->
                    codec = created
                    created.configure(trackInfo.second, null, null, 0)
                    created.start()
                }
            } catch (error: Exception) {
                throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
            }
            // Resamples to 16000 Hz to match the rate hard-coded in buildWavHeader.
            var resampler = AudioResampler(sourceRate, 16000)

            targetFile.parentFile?.mkdirs()
            var sampleCount = 0L
            var pendingBytes = 0
            // The placeholder header reserves the header bytes so PCM data starts right after it;
            // the real sizes are patched in later.
            BufferedOutputStream(FileOutputStream(targetFile), 64 * 1024).use { output ->
                output.write(buildWavHeader(0L))
                val pending = ByteArray(16 * 1024)

                // The count is incremented before the check, so sample maxSamples + 1 throws. Each
                // sample is stored low byte first; for example, -2 (0xFFFE) becomes FE FF. The 16
                // KiB buffer holds 8192 samples before it is flushed.
                fun emitSample(sample: Short) {
                    sampleCount += 1L
                    if (sampleCount > maxSamples) {
                        throw OmiAudioImportPlugin.AudioImportException("audio_import_too_long")
                    }
                    if (pendingBytes + 2 > pending.size) {
                        output.write(pending, 0, pendingBytes)
                        pendingBytes = 0
                    }
                    pending[pendingBytes++] = (sample.toInt() and 0xFF).toByte()
                    pending[pendingBytes++] = ((sample.toInt() ushr 8) and 0xFF).toByte()
                }

                val bufferInfo = MediaCodec.BufferInfo()
                var inputEnded = false
                var outputEnded = false
                var idleOutputLoops = 0

                while (!outputEnded) {
                    if (!inputEnded) {
                        // Timeouts are in microseconds, so each poll waits at most 10 ms.
                        val inputIndex = decoder.dequeueInputBuffer(10_000L)
                        if (inputIndex >= 0) {
                            decoder.getInputBuffer(inputIndex)?.let { input ->
                                val sampleSize = extractor.readSampleData(input, 0)
                                if (sampleSize >= 0) {
                                    decoder.queueInputBuffer(
                                        inputIndex,
                                        0,
                                        sampleSize,
                                        extractor.sampleTime.coerceAtLeast(0L),
                                        0,
                                    )
                                    extractor.advance()
                                } else {
                                    // A negative read size means the extractor is exhausted, so an
                                    // empty buffer flagged end-of-stream is queued once and input
                                    // stops.
                                    decoder.queueInputBuffer(
                                        inputIndex,
                                        0,
                                        0,
                                        0L,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                    )
                                    inputEnded = true
                                }
                            }
                        }
                    }

                    val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10_000L)
                    when {
                        outputIndex >= 0 -> {
                            idleOutputLoops = 0
                            // Inside this block, output is the codec's ByteBuffer, not the file
                            // stream of the enclosing use block.
                            decoder.getOutputBuffer(outputIndex)?.let { output ->
                                if (bufferInfo.size > 0) {
                                    decodeSamples(
                                        output,
                                        bufferInfo.offset,
                                        bufferInfo.size,
                                        sourceChannels,
                                        sourceEncoding,
                                        resampler,
                                        ::emitSample,
                                    )
                                }
                            }
                            // Every dequeued buffer is handed back, even an empty one, before the
                            // end-of-stream flag is tested.
                            decoder.releaseOutputBuffer(outputIndex, false)
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                outputEnded = true
                            }
                        }
                        // A changed rate rebuilds the resampler for the new rate, while channel
                        // count and encoding are simply updated. All three then apply to every
                        // later output buffer.
                        outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val outputFormat = decoder.outputFormat
                            val outputRate =
                                outputFormat.getFormatInt(MediaFormat.KEY_SAMPLE_RATE, sourceRate)
                            val outputChannels =
                                outputFormat.getFormatInt(MediaFormat.KEY_CHANNEL_COUNT, sourceChannels)
                            sourceEncoding =
                                outputFormat.getFormatInt(MediaFormat.KEY_PCM_ENCODING, sourceEncoding)
                            if (outputRate <= 0 || outputChannels <= 0) {
                                throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
                            }
                            if (outputRate != sourceRate) {
                                sourceRate = outputRate
                                resampler = AudioResampler(
                                    sourceRate,
                                    16000,
                                )
                            }
                            sourceChannels = outputChannels
                        }
                        outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                            // Give up waiting for output after repeated empty polls once input is done.
                            if (inputEnded) {
                                idleOutputLoops += 1
                                // After input ends, each loop waits only on output, so 200 empty
                                // 10 ms polls end decoding after roughly two seconds without
                                // output.
                                if (idleOutputLoops >= 200) {
                                    outputEnded = true
                                }
                            }
                        }
                    }
                }

                // Writes the last partial batch, which emitSample leaves behind when the buffer
                // has not filled.
                if (pendingBytes > 0) {
                    output.write(pending, 0, pendingBytes)
                    pendingBytes = 0
                }
                output.flush()
            }

            // No samples means nothing was decoded, which is treated as an unsupported format
            // rather than an empty WAV.
            if (sampleCount <= 0L) {
                throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
            }
            // Each mono 16-bit sample is 2 bytes. The WAV data size field is an unsigned 32-bit
            // value, so anything beyond 0xFFFFFFFF bytes (about 37 hours at 32000 bytes per
            // second) is rejected.
            val dataSize = sampleCount * 2L
            if (dataSize > UINT_MAX_LONG) {
                throw OmiAudioImportPlugin.AudioImportException("audio_import_too_long")
            }
            // Opening in "rw" mode keeps the written PCM and overwrites only the leading header
            // bytes.
            RandomAccessFile(targetFile, "rw").use { output ->
                output.seek(0L)
                output.write(buildWavHeader(dataSize))
            }
            completed = true
            return sampleCount
        } catch (error: OmiAudioImportPlugin.AudioImportException) {
            throw error
        } catch (error: IOException) {
            throw OmiAudioImportPlugin.AudioImportException("audio_import_io_error")
        } catch (error: MediaCodec.CodecException) {
            throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
        } finally {
            // Each cleanup step is wrapped so that a failure in one does not skip the rest or
            // replace the exception in flight.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
            if (!completed) {
                runCatching {
                    if (targetFile.exists()) {
                        targetFile.delete()
                    }
                }
            }
        }
    }

    /**
     * Reads whole interleaved frames from the codec buffer and averages the channels into one
     * float in [-1, 1] per frame before resampling. A trailing partial frame is dropped. For
     * example, stereo 16-bit data has 4-byte frames, so a size of 4098 gives 1024 frames and 2
     * ignored bytes.
     */
    private fun decodeSamples(
        buffer: ByteBuffer,
        offset: Int,
        size: Int,
        channels: Int,
        pcmEncoding: Int,
        resampler: AudioResampler,
        writeSample: (Short) -> Unit,
    ) {
        val bytesPerValue = when (pcmEncoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_16BIT -> 2
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            AudioFormat.ENCODING_PCM_32BIT,
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
        }
        val frameBytes = bytesPerValue * channels
        val frameCount = size / frameBytes
        if (frameCount <= 0) return
        // A duplicate is read, so the codec buffer's own position and limit stay untouched.
        val view = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        view.position(offset)
        view.limit(offset + frameCount * frameBytes)
        val channelScale = 1.0f / channels
        repeat(frameCount) {
            var sampleSum = 0.0f
            repeat(channels) {
                sampleSum += when (pcmEncoding) {
                    AudioFormat.ENCODING_PCM_16BIT -> view.short / 32768.0f
                    // 8-bit PCM is unsigned around 128, so 0 maps to -1.0, 128 to 0.0 and 255 to
                    // about 0.992.
                    AudioFormat.ENCODING_PCM_8BIT -> ((view.get().toInt() and 0xFF) - 128) / 128.0f
                    AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
                        val first = view.get().toInt() and 0xFF
                        val second = view.get().toInt() and 0xFF
                        // The top byte is left unmasked so its sign extends, giving signed 24-bit
                        // values. For example, bytes 00 00 80 give -8388608, which maps to -1.0.
                        val third = view.get().toInt()
                        (first or (second shl 8) or (third shl 16)) / 8_388_608.0f
                    }
                    AudioFormat.ENCODING_PCM_32BIT -> view.int / 2_147_483_648.0f
                    // Float samples can exceed full scale, so they are clamped to [-1, 1].
                    AudioFormat.ENCODING_PCM_FLOAT ->
                        view.float.coerceIn(-1.0f, 1.0f)
                    else -> 0.0f
                }
            }
            // Divides the channel sum by the channel count. For example, stereo values 0.5 and
            // -0.5 average to 0.0.
            resampler.process(sampleSum * channelScale, writeSample)
        }
    }

    /**
     * Falls back to the default instead of calling getInteger on a missing key.
     */
    private fun MediaFormat.getFormatInt(name: String, default: Int): Int =
        if (containsKey(name)) getInteger(name) else default

    /**
     * Converts the first audio track's KEY_DURATION from microseconds by integer division, so
     * 2_500_999 µs gives 2500 ms. Returns -1 when the key is missing or negative.
     */
    fun getDurationMs(path: String): Long {
        val sourceFile = File(path)
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            throw OmiAudioImportPlugin.AudioImportException("audio_import_io_error")
        }

        val extractor = MediaExtractor()
        try {
            try {
                extractor.setDataSource(path)
            } catch (error: Exception) {
                throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
            }
            val trackInfo = findAudioTrack(extractor)
            val format = trackInfo.second
            return if (format.containsKey(MediaFormat.KEY_DURATION)) {
                val durationUs = format.getLong(MediaFormat.KEY_DURATION)
                if (durationUs >= 0L) durationUs / 1_000L else -1L
            } else {
                -1L
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Returns the index and format of the first track whose MIME type starts with "audio/". Throws
     * "unsupported_audio_format" when no track matches.
     */
    private fun findAudioTrack(extractor: MediaExtractor): Pair<Int, MediaFormat> {
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("audio/") == true) {
                return index to format
            }
        }
        throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
    }

    // Header for 16 kHz mono 16-bit PCM.
    private fun buildWavHeader(dataSize: Long): ByteArray {
        // The fields written below take 44 bytes.
        val buffer = ByteBuffer.allocate(WavWriter.HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts the bytes after this field: the 36 remaining header bytes plus the
        // data. toInt keeps the low 32 bits, which readers treat as unsigned.
        buffer.putInt((36L + dataSize).toInt())
        buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
        buffer.put("fmt ".toByteArray(Charsets.US_ASCII))
        buffer.putInt(16)
        // Format tag 1 is uncompressed PCM; the next field is the channel count of 1.
        buffer.putShort(1)
        buffer.putShort(1)
        buffer.putInt(16000)
        // Byte rate is 16000 samples × 1 channel × 2 bytes = 32000; block align is 2 bytes per
        // frame.
        buffer.putInt(32000)
        buffer.putShort(2)
        buffer.putShort(16)
        buffer.put("data".toByteArray(Charsets.US_ASCII))
        buffer.putInt(dataSize.toInt())
        return buffer.array()
    }

    /**
     * Largest value an unsigned 32-bit WAV size field can hold.
     */
    private const val UINT_MAX_LONG: Long = 0xFFFF_FFFFL
}
