/*
 * Decodes an image file and writes it back out as JPEG or PNG for calls on a method channel.
 * handleMethodCall checks the arguments on the calling thread and queues the decode and compress
 * on the executor. It posts the reply through mainHandler, so every reply is sent on the main
 * looper.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

/**
 * Encodes an image file to JPEG or PNG: `encode{source,destination,format,quality}` returns the
 * number of bytes written. The work runs on one background thread; replies go to the main thread.
 */
object ImageEncoder {
    private const val CHANNEL = "cn.galbelia.app/image_encoder"
    /**
     * One worker thread runs every encode, so queued requests run one at a time in arrival order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun attach(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(::handleMethodCall)
    }

    fun detach(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(null)
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "encode") {
            result.notImplemented()
            return
        }
        val source = call.argument<String>("source")
        val destination = call.argument<String>("destination")
        val format = when (call.argument<String>("format")) {
            "jpeg" -> Bitmap.CompressFormat.JPEG
            "png" -> Bitmap.CompressFormat.PNG
            else -> null
        }
        val quality = call.argument<Number>("quality")?.toInt()
        // Bad arguments are rejected before any work is queued: for example, quality 101 or a
        // format of "webp" is answered with invalid_argument.
        if (source == null || destination == null || format == null || quality == null || quality !in 0..100) {
            result.error("invalid_argument", "encode requires source/destination/format/quality", null)
            return
        }
        executor.execute {
            // Any exception from decoding, opening or compressing becomes null here, so every
            // failure reaches Dart as image_encode_failed with the source path as its message.
            val bytes = runCatching { encode(source, destination, format, quality) }.getOrNull()
            mainHandler.post {
                if (bytes != null) {
                    result.success(bytes)
                } else {
                    result.error("image_encode_failed", source, null)
                }
            }
        }
    }

    // Returns null when the source is not a readable image or the encoder fails.
    private fun encode(source: String, destination: String, format: Bitmap.CompressFormat, quality: Int): Long? {
        val bitmap = BitmapFactory.decodeFile(source) ?: return null
        val target = File(destination)
        // A failed mkdirs is ignored here; the output stream opened below then throws, and
        // runCatching catches it.
        target.parentFile?.mkdirs()
        val written = try {
            target.outputStream().use { bitmap.compress(format, quality, it) }
        } finally {
            bitmap.recycle()
        }
        // When compress returns false the reply is an error; otherwise the reply is the file's
        // size on disk.
        return if (written) target.length() else null
    }
}
