/*
 * Exercises the image encoder and media album channels with native graphics, so PNG and JPEG bytes
 * are really encoded and decoded. picture() writes a 40 by 30 red PNG into the cache directory as
 * the shared input. fails() turns a failed call into its FlutterException code. The encoder test
 * checks the written file, the size reply and two error codes. The album test installs
 * MediaStoreStandIn over a cache subfolder, saves the picture, and reads the bytes and columns
 * back through the content resolver.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import run.DartSide
import stubs.media.MediaStoreStandIn

// Real image codecs, as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class MediaChannelsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val engine = FlutterEngine(context)
  private val dart = DartSide(engine)
  private val dir = context.cacheDir

  /**
   * Each call rewrites the same in.png, so repeated calls return the same path with the same
   * content.
   */
  private fun picture(): File = File(dir, "in.png").apply {
    val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  /**
   * If the call does not fail, the cast of null throws, so the test fails instead of getting a
   * code.
   */
  private fun fails(channel: String, method: String, args: Map<String, Any>): String =
    (runCatching { dart.invoke(channel, method, args) }.exceptionOrNull() as FlutterException).code

  @Test
  fun imageEncoderWritesAJpegAndReturnsItsSize() {
    ImageEncoder.attach(engine.dartExecutor.binaryMessenger)
    // The out subfolder is not created by the test, so encode has to produce the file at this path
    // itself.
    val out = File(dir, "out/small.jpg")

    val bytes = dart.invoke(
      IMAGES, "encode", mapOf("source" to picture().path, "destination" to out.path, "format" to "jpeg", "quality" to 80),
    )

    // The reply is compared with the file's length, so the channel must answer with the number of
    // bytes written.
    assertEquals(out.length(), bytes)
    // Masking with 0xFF turns signed bytes into 0 to 255, so they can be compared with the FF D8
    // marker that opens every JPEG.
    assertEquals(listOf(0xFF, 0xD8), out.readBytes().take(2).map { it.toInt() and 0xFF })
    val decoded = BitmapFactory.decodeFile(out.path)
    // Re-encoding must keep the 40 by 30 size of the source.
    assertEquals(listOf(40, 30), listOf(decoded.width, decoded.height))
    // An unsupported format must be reported as invalid_argument, separately from a failed encode.
    assertEquals("invalid_argument", fails(IMAGES, "encode", mapOf("source" to out.path, "destination" to out.path, "format" to "gif", "quality" to 80)))
    // A missing source with a supported format must instead come back as image_encode_failed.
    assertEquals("image_encode_failed", fails(IMAGES, "encode", mapOf("source" to "$dir/none.png", "destination" to out.path, "format" to "png", "quality" to 80)))
  }

  @Test
  fun mediaAlbumSavesTheImageIntoMediaStore() {
    MediaStoreStandIn.install(File(dir, "album"))
    val album = MediaAlbumPlugin(context).apply { attachToMessenger(engine.dartExecutor.binaryMessenger) }
    val source = picture()

    // The reply is a content URI string. The bytes behind it must equal the source, so the file is
    // copied without re-encoding.
    val uri = Uri.parse(dart.invoke(ALBUM, "saveImage", mapOf("path" to source.path, "name" to "red.png")) as String)

    assertArrayEquals(source.readBytes(), context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    context.contentResolver.query(uri, arrayOf("_display_name", "mime_type", "relative_path"), null, null, null)!!.use {
      it.moveToFirst()
      // Columns are read by index in projection order: display name, MIME type, relative path.
      assertEquals(listOf("red.png", "image/png", "Pictures"), (0..2).map(it::getString))
    }
    // A call without name, pointing at a missing file, must fail as invalid_argument.
    assertEquals("invalid_argument", fails(ALBUM, "saveImage", mapOf("path" to "$dir/none.png")))
    album.detach()
  }

  private companion object {
    const val IMAGES = "cn.galbelia.app/image_encoder"
    const val ALBUM = "cn.galbelia.app/media_album"
  }
}
