/*
 * Copies an existing image file into the shared MediaStore image collection for calls on a method
 * channel. handleMethodCall checks the path and picks a display name on the caller's thread. The
 * executor then inserts the row and streams the bytes in, and the uri or the error is posted back
 * on the main looper.
 */
package app.media

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

/**
 * Saves an image file into the media album: `saveImage{path,name?}` inserts it into MediaStore's
 * images and returns the new entry's uri as a string. The work runs on one background thread.
 */
class MediaAlbumPlugin(private val context: Context) {
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The channel is kept so that detach can clear the same handler that attachToMessenger
     * registered.
     */
    private var channel: MethodChannel? = null

    fun attachToMessenger(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(::handleMethodCall) }
    }

    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        executor.shutdown()
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "saveImage") {
            result.notImplemented()
            return
        }
        val path = call.argument<String>("path")
        // Only a path that names an existing regular file is accepted, so a directory is rejected
        // here.
        if (path == null || !File(path).isFile) {
            result.error("invalid_argument", "saveImage requires an existing path", null)
            return
        }
        // A missing or blank name falls back to the file's own name, so /x/photo.png gives
        // photo.png.
        val name = call.argument<String>("name")?.takeIf { it.isNotBlank() } ?: File(path).name
        executor.execute {
            val uri = runCatching { save(File(path), name) }
            mainHandler.post {
                // On failure, only the exception's simple class name is sent as the error message.
                uri.onSuccess(result::success)
                    .onFailure { result.error("media_album_save_failed", it.javaClass.simpleName, null) }
            }
        }
    }

    private fun save(file: File, name: String): String {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType(name))
            // RELATIVE_PATH is set only on Android 10 and later, where it places the entry under
            // the Pictures directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        // A null from insert becomes an exception, and runCatching in handleMethodCall turns it
        // into media_album_save_failed.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("insert failed")
        (resolver.openOutputStream(uri) ?: throw IllegalStateException("no output")).use { out ->
            file.inputStream().use { it.copyTo(out) }
        }
        return uri.toString()
    }

    /**
     * The type comes from the text after the last dot, ignoring case, so photo.PNG gives
     * image/png. A name with no dot or another extension gives image/jpeg.
     */
    private fun mimeType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        else -> "image/jpeg"
    }

    private companion object {
        const val CHANNEL = "cn.galbelia.app/media_album"
    }
}
