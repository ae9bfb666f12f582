/*
 * Converts a raw 16-bit mono PCM file into an AAC-LC track inside an MP4 file using MediaCodec and
 * MediaMuxer, and returns the size of the finished file. One loop alternates between filling one
 * encoder input buffer from the file and draining whatever output is ready into the muxer. The
 * muxer's track is added and started lazily, once the encoder's output format or its first data
 * buffer appears. Failures leave as AudioImportException error codes, and the finally block
 * releases whatever codec or muxer is still held and deletes any partial output.
 */
package cn.galbelia.app

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/** Encodes raw 16-bit mono PCM files to AAC in an MP4 container using the platform MediaCodec. */
internal object AacFileEncoder {
    private const val AAC_MIME = "audio/mp4a-latm"
    private const val INPUT_BUFFER_SIZE = 8192
    private const val COPY_BUFFER_SIZE = 64 * 1024

    /**
     * Returns the byte length of the written MP4. The input is read as 16-bit mono samples, so
     * sampleRate must match the PCM or the timestamps and duration will be scaled wrongly.
     */
    fun encodeToAac(source: String, destination: String, sampleRate: Int, bitRate: Int): Long {
        val sourceFile = File(source)
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            throw OmiAudioImportPlugin.AudioImportException("audio_import_io_error")
        }
        // A file shorter than two bytes cannot hold even one 16-bit sample.
        if (sourceFile.length() < 2L) {
            throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
        }

        val destinationFile = File(destination)
        destinationFile.parentFile?.mkdirs()
        // An existing destination is removed first so the muxer always writes a fresh file.
        if (destinationFile.exists()) {
            destinationFile.delete()
        }

        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        var success = false
        try {
            val format = MediaFormat.createAudioFormat(AAC_MIME, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                // The maximum input size is set to twice the read chunk, so one chunk always fits
                // in an encoder input buffer.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, INPUT_BUFFER_SIZE * 2)
            }
            // Any failure to create, configure or start the encoder is reported as an unsupported
            // format rather than an I/O error.
            codec = try {
                MediaCodec.createEncoderByType(AAC_MIME).apply {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
            } catch (e: Exception) {
                throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
            }
            muxer = MediaMuxer(destinationFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            val encoder = codec
            val mp4Muxer = muxer
            var track = -1
            val bufferInfo = MediaCodec.BufferInfo()
            val readBuffer = ByteArray(INPUT_BUFFER_SIZE)
            // An odd trailing byte from one read is carried into the next input buffer, so every
            // queued buffer stays aligned to whole 16-bit samples.
            var pendingByte = 0
            var hasPendingByte = false
            var inputEof = false
            var outputEof = false
            var encodedSamples = 0L
            var drainAfterEosAttempts = 0

            BufferedInputStream(FileInputStream(sourceFile), COPY_BUFFER_SIZE).use { input ->
                while (!outputEof) {
                    if (!inputEof) {
                        val index = encoder.dequeueInputBuffer(10_000L)
                        if (index >= 0) {
                            val inputBuffer = encoder.getInputBuffer(index)
                            if (inputBuffer != null) {
                                inputBuffer.clear()
                                // The usable size is rounded down to an even count: a buffer with
                                // 8191 bytes remaining gives 8190.
                                val usable = minOf(inputBuffer.remaining(), INPUT_BUFFER_SIZE) and 1.inv()
                                var readCount = 0
                                var reachedEof = false
                                if (hasPendingByte) {
                                    readBuffer[readCount++] = pendingByte.toByte()
                                    hasPendingByte = false
                                }
                                // Reading stops once at least one whole sample is collected, so a
                                // buffer holds roughly what a single read returned rather than
                                // being filled completely.
                                while (readCount < 2 && readCount < usable) {
                                    val read = input.read(readBuffer, readCount, usable - readCount)
                                    if (read <= 0) {
                                        reachedEof = true
                                        break
                                    }
                                    readCount += read
                                }

                                // Fewer than two bytes means end of file with no whole sample
                                // left. An empty buffer flagged end-of-stream is queued, and any
                                // lone leftover byte is dropped.
                                if (readCount < 2) {
                                    encoder.queueInputBuffer(
                                        index,
                                        0,
                                        0,
                                        encodedSamples * 1_000_000L / sampleRate,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                    )
                                    inputEof = true
                                } else {
                                    val oddLength = readCount and 1
                                    // For example, 4097 bytes read before end of file queues 4096
                                    // bytes and keeps the last byte pending. At end of file the
                                    // odd byte is simply discarded by the rounding below.
                                    if (!reachedEof && oddLength != 0) {
                                        pendingByte = readBuffer[readCount - 1].toInt() and 0xff
                                        hasPendingByte = true
                                    }
                                    val pcmBytes = readCount and 1.inv()
                                    inputBuffer.put(readBuffer, 0, pcmBytes)
                                    // The timestamp comes from the samples queued before this
                                    // buffer: 44100 samples at 44100 Hz gives 1,000,000
                                    // microseconds.
                                    val presentationTimeUs = encodedSamples * 1_000_000L / sampleRate
                                    // Dividing the byte count by two gives the sample count
                                    // because the audio is mono 16-bit.
                                    encodedSamples += pcmBytes / (Short.SIZE_BYTES * 1L)
                                    encoder.queueInputBuffer(index, 0, pcmBytes, presentationTimeUs, 0)
                                }
                            }
                        }
                    }

                    var drainingOutput = true
                    while (drainingOutput && !outputEof) {
                        // While input is still being fed, output is polled without waiting. After
                        // end of input, each poll waits up to 10 ms.
                        val timeoutUs = if (inputEof) 10_000L else 0L
                        val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs)
                        when {
                            outputIndex >= 0 -> {
                                drainAfterEosAttempts = 0
                                val outputBuffer = encoder.getOutputBuffer(outputIndex)
                                // Codec-config buffers are not written as samples, because the
                                // muxer takes that data from the output format passed to addTrack.
                                val codecConfig = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                                if (!codecConfig && bufferInfo.size > 0 && outputBuffer != null) {
                                    // The track is added here if real data arrives before any
                                    // format-change notice.
                                    if (track < 0) {
                                        track = mp4Muxer.addTrack(encoder.outputFormat)
                                        mp4Muxer.start()
                                        muxerStarted = true
                                    }
                                    // The buffer is limited to the region the codec reported so
                                    // that only valid encoded bytes are written.
                                    outputBuffer.position(bufferInfo.offset)
                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                    mp4Muxer.writeSampleData(track, outputBuffer, bufferInfo)
                                }
                                encoder.releaseOutputBuffer(outputIndex, false)
                                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                    outputEof = true
                                }
                            }
                            // The format-change path and the data path share muxerStarted and
                            // track, so the track is added only once.
                            outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                if (!muxerStarted) {
                                    track = mp4Muxer.addTrack(encoder.outputFormat)
                                    mp4Muxer.start()
                                    muxerStarted = true
                                }
                            }
                            else -> {
                                // Any other result, such as try-again-later, ends this drain pass
                                // so the loop goes back to feeding input.
                                drainingOutput = false
                                // Give up once the encoder stays idle for too long after end of input.
                                if (inputEof) {
                                    // The counter resets whenever a buffer arrives, so 200 empty
                                    // polls of 10 ms each, about two seconds of silence after end
                                    // of input, end the loop.
                                    drainAfterEosAttempts += 1
                                    if (drainAfterEosAttempts >= 200) {
                                        outputEof = true
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // If the muxer never started, no encoded data was produced.
            if (!muxerStarted) {
                throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
            }
            // Stopping the muxer finalizes the file before its length is read. Clearing the flag
            // keeps the finally block from stopping it again.
            mp4Muxer.stop()
            muxerStarted = false
            val outputSize = destinationFile.length()
            success = true
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
            // Setting these to null tells the finally block that both are already released.
            codec = null
            runCatching { mp4Muxer.release() }
            muxer = null
            return outputSize
        } catch (e: OmiAudioImportPlugin.AudioImportException) {
            throw e
        } catch (e: IOException) {
            throw OmiAudioImportPlugin.AudioImportException("audio_import_io_error")
        } catch (e: MediaCodec.CodecException) {
            throw OmiAudioImportPlugin.AudioImportException("unsupported_audio_format")
        } finally {
            codec?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            muxer?.let {
                if (muxerStarted) {
                    runCatching { it.stop() }
                }
                runCatching { it.release() }
            }
            // On every failure path the partly written destination is deleted.
            if (!success) {
                runCatching {
                    if (destinationFile.exists()) {
                        destinationFile.delete()
                    }
                }
            }
        }
    }
}
