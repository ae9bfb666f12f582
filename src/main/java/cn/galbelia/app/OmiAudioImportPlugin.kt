/*
 * Serves a method channel for audio import. "formats" is answered inline. "info", "decodeToWav"
 * and "encodePcmToM4a" check their arguments and then run on one background thread through
 * dispatch. Decoding and duration lookups try the native library for .wav and .mp3 paths. They
 * fall back to AudioWavConverter when the library failed to load, the native reply is unusable, or
 * the format is reported unsupported. Register and unregister bump a generation counter, so
 * dispatch can drop results from work started under an earlier registration.
 */
package cn.galbelia.app

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

object OmiAudioImportPlugin {
    /**
     * Carries the channel error code, which dispatch sends back as the code of the error reply.
     */
    internal class AudioImportException(val errorCode: String) : Exception(errorCode)

    /**
     * Holds the first library load failure; once it is set, the native path is skipped for the
     * rest of the process.
     */
    @Volatile
    private var initError: Throwable? = null

    private val supportedFormats =
        listOf(".wav", ".mp3", ".m4a", ".aac", ".flac", ".ogg", ".opus", ".amr", ".3gp")

    /**
     * A single named worker thread, so submitted jobs run one at a time in submission order.
     */
    private val decodeExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "omi-audio-import")
    }

    // 每次注册/注销递增，用于丢弃过期的回调结果。
    @Volatile
    private var generation = 0L

    /**
     * decodeToWav parses this reply as two comma-separated fields. "error" first means a failure
     * code follows; otherwise the second field is the frame count. A null reply leads to the
     * fallback decoder.
     */
    private external fun nativeDecodeToWav(
        source: String,
        destination: String,
        maxOutputSamples: Long,
    ): String?

    private external fun nativeInfo(path: String): String?

    fun register(messenger: BinaryMessenger) {
        generation += 1
        MethodChannel(messenger, "com.omi/audio_import").setMethodCallHandler(::handleMethodCall)
    }

    fun unregister(messenger: BinaryMessenger) {
        generation += 1
        MethodChannel(messenger, "com.omi/audio_import").setMethodCallHandler(null)
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "formats" -> result.success(supportedFormats)

            "info" -> {
                val path = call.argument<String>("path")
                if (path == null) {
                    result.error("invalid_argument", "info requires path", null)
                    return
                }
                dispatch(result) { mapOf("durationMs" to durationMs(path)) }
            }

            "decodeToWav" -> {
                val source = call.argument<String>("source")
                val destination = call.argument<String>("destination")
                // Accepts any Dart number, so an int or a long both arrive as Long; zero or
                // negative values are rejected below.
                val maxOutputSamples = call.argument<Number>("maxOutputSamples")?.toLong()
                if (source == null || destination == null || maxOutputSamples == null ||
                    maxOutputSamples <= 0
                ) {
                    result.error(
                        "invalid_argument",
                        "decodeToWav requires source/destination/maxOutputSamples",
                        null,
                    )
                    return
                }
                dispatch(result) {
                    val frames = decodeToWav(source, destination, maxOutputSamples)
                    mapOf("frames" to frames)
                }
            }

            "encodePcmToM4a" -> {
                val source = call.argument<String>("source")
                val destination = call.argument<String>("destination")
                // Missing values default to 16000 and 64000, while explicit non-positive values
                // are rejected below.
                val sampleRate = call.argument<Number>("sampleRate")?.toInt() ?: 16_000
                val bitRate = call.argument<Number>("bitRate")?.toInt() ?: 64_000
                if (source == null || destination == null || sampleRate <= 0 || bitRate <= 0) {
                    result.error(
                        "invalid_argument",
                        "encodePcmToM4a requires source/destination/sampleRate/bitRate",
                        null,
                    )
                    return
                }
                dispatch(result) {
                    val bytes = AacFileEncoder.encodeToAac(source, destination, sampleRate, bitRate)
                    mapOf("bytes" to bytes)
                }
            }

            else -> result.notImplemented()
        }
    }

    private fun dispatch(result: MethodChannel.Result, work: () -> Any?) {
        val startedGeneration = generation
        decodeExecutor.execute {
            val outcome = runCatching(work)
            Handler(Looper.getMainLooper()).post {
                // If register or unregister ran in the meantime, the outcome is discarded and this
                // call gets no reply.
                if (startedGeneration != generation) return@post
                // Failures become error replies through errorCode. An exception other than
                // AudioImportException, such as a NumberFormatException from a bad native field,
                // is reported as "audio_import_io_error".
                outcome.onSuccess(result::success)
                    .onFailure { error ->
                        result.error(error.errorCode, error.message, null)
                    }
            }
        }
    }

    // 原生解码不可用或格式不受支持时回退到 AudioWavConverter。
    private fun decodeToWav(source: String, destination: String, maxOutputSamples: Long): Long {
        if (isNativeSupported(source) && ensureNativeLoaded() == null) {
            val parts = nativeDecodeToWav(source, destination, maxOutputSamples)?.split(',')
            // Any reply that does not have exactly two fields falls through to the converter.
            if (parts != null && parts.size == 2) {
                if (parts[0] != "error") {
                    return parts[1].toLong()
                }
                val code = mapNativeErrorCode(parts[1])
                // Only "unsupported_audio_format" falls back to the converter; every other mapped
                // code is thrown to the caller.
                if (code != "unsupported_audio_format") {
                    throw AudioImportException(code)
                }
            }
        }
        return AudioWavConverter.decodeToWav(source, destination, maxOutputSamples)
    }

    private fun durationMs(path: String): Long {
        if (isNativeSupported(path) && ensureNativeLoaded() == null) {
            val parts = nativeInfo(path)?.split(',')
            // Only a four-field reply that is not an error is used, and its fourth field is taken
            // as the duration in milliseconds.
            if (parts != null && parts.size == 4 && parts[0] != "error") {
                return parts[3].toLong()
            }
        }
        return AudioWavConverter.getDurationMs(path)
    }

    /**
     * Unknown or null codes map to "unsupported_audio_format", which makes decodeToWav retry with
     * the converter.
     */
    private fun mapNativeErrorCode(code: String?): String = when (code) {
        "io_error" -> "audio_import_io_error"
        "cancelled" -> "audio_import_cancelled"
        "audio_import_too_long" -> "audio_import_too_long"
        else -> "unsupported_audio_format"
    }

    private fun ensureNativeLoaded(): Throwable? {
        initError?.let { return it }
        return synchronized(this) {
            initError?.let { return@synchronized it }
            // A success is not recorded, so later calls take the lock and call loadLibrary again;
            // only a failure is cached and returned.
            runCatching { System.loadLibrary("phonemicopus") }
                .exceptionOrNull()
                ?.also { initError = it }
        }
    }

    private fun isNativeSupported(path: String): Boolean {
        // The check ignores case, so "Song.MP3" qualifies; the other listed formats always go to
        // the converter.
        val lower = path.lowercase()
        return lower.endsWith(".wav") || lower.endsWith(".mp3")
    }

    private val Throwable.errorCode: String
        get() = (this as? AudioImportException)?.errorCode ?: "audio_import_io_error"
}
