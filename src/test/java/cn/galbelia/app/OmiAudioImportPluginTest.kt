/*
 * Tests OmiAudioImportPlugin's channel methods formats, info, decodeToWav and encodePcmToM4a,
 * along with the error codes it replies with. Each test gets a fresh FlutterEngine, and the plugin
 * is registered on its messenger in @Before. Inputs come from the classpath's /audio folder or are
 * written into cacheDir, where outputs also go. decode returns the reported frame count.
 * wavSamples then checks the written WAV header against that count and reads back the samples.
 */
package cn.galbelia.app

import android.media.MediaFormat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import run.DartSide

@RunWith(RobolectricTestRunner::class)
class OmiAudioImportPluginTest {
  private val context = RuntimeEnvironment.getApplication()
  private val engine = FlutterEngine(context)
  private val dart = DartSide(engine)
  private val dir = context.cacheDir

  @Before
  fun register() = OmiAudioImportPlugin.register(engine.dartExecutor.binaryMessenger)

  /**
   * Turns a classpath resource into a file path, because the plugin is handed paths, not streams.
   */
  private fun resource(name: String): String = File(javaClass.getResource("/audio/$name")!!.toURI()).path

  private fun decode(source: String, max: Long = 1_000_000): Long {
    val args = mapOf("source" to source, "destination" to "$dir/out.wav", "maxOutputSamples" to max)
    return (dart.invoke(CHANNEL, "decodeToWav", args) as Map<*, *>)["frames"] as Long
  }

  /**
   * Returns the FlutterException's code. If the call succeeds, the cast fails and so does the
   * test.
   */
  private fun fails(method: String, args: Map<String, Any>): String =
    (runCatching { dart.invoke(CHANNEL, method, args) }.exceptionOrNull() as FlutterException).code

  /** Checks a 16 kHz mono 16-bit WAV holding [frames] samples and returns its samples. */
  private fun wavSamples(frames: Long): ShortArray {
    val bytes = File(dir, "out.wav").readBytes()
    val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF, WAVE, fmt and data tags sit at byte offsets 0, 8, 12 and 36.
    assertEquals("RIFF WAVE fmt  data", listOf(0, 8, 12, 36).joinToString(" ") { String(bytes, it, 4) })
    // The RIFF size is 36 plus the data bytes; for example, 1,600 frames give 36 + 3,200 = 3,236.
    assertEquals(36 + frames * 2, header.getInt(4).toLong())
    // PCM, mono, 16 kHz, 32000 bytes a second, 2-byte frames of 16 bits.
    val fmt = listOf(header.getShort(20), header.getShort(22), header.getInt(24), header.getInt(28), header.getShort(32), header.getShort(34))
    assertEquals(listOf(1, 1, 16000, 32000, 2, 16), fmt.map { it.toInt() })
    assertEquals(frames * 2, header.getInt(40).toLong())
    // The file is the 44-byte header plus the data, with nothing after it.
    assertEquals(44 + frames * 2, bytes.size.toLong())
    // Reads the little-endian samples from offset 44.
    return ShortArray(frames.toInt()) { header.getShort(44 + 2 * it) }
  }

  @Test
  fun formatsListsTheNineExtensions() {
    assertEquals(
      listOf(".wav", ".mp3", ".m4a", ".aac", ".flac", ".ogg", ".opus", ".amr", ".3gp"),
      dart.invoke(CHANNEL, "formats"),
    )
  }

  @Test
  fun infoGivesTheDuration() {
    assertEquals(mapOf("durationMs" to 100L), dart.invoke(CHANNEL, "info", mapOf("path" to resource("tone-48k-stereo.wav"))))
  }

  @Test
  fun decodeToWavTurnsAWavAndAnMp3Into16kMono() {
    // 0.1 s of a 440 Hz tone at half scale, 48 kHz stereo.
    val wavFrames = decode(resource("tone-48k-stereo.wav"))
    // 0.1 s at 16 kHz is 1,600 frames. The check allows 5 either way.
    assertTrue("$wavFrames", wavFrames in 1595..1605)
    val peak = wavSamples(wavFrames).maxOf { it.toInt() }
    // Half scale is about 16,384 of 32,767. The range leaves room for the resampling.
    assertTrue("$peak", peak in 15_000..17_500)
    // 0.5 s at 44.1 kHz stereo.
    val mp3Frames = decode(resource("tone-44k-stereo.mp3"))
    // 0.5 s at 16 kHz is 8,000 frames. A wider range is allowed around it.
    assertTrue("$mp3Frames", mp3Frames in 7_900..8_600)
    wavSamples(mp3Frames)
  }

  @Test
  fun otherFormatsAreDecodedThroughMediaExtractorAndResampled() {
    // A 48 kHz stereo track whose codec hands on its samples as PCM: each 3 frames of a ramp
    // average to one 16 kHz mono sample.
    val source = File(dir, "clip.m4a").apply { writeBytes(ByteArray(1)) }
    // 4,800 stereo frames at 48 kHz make 0.1 s, at 4 bytes a frame.
    val pcm = ByteBuffer.allocate(4800 * 4).order(ByteOrder.LITTLE_ENDIAN)
    // Frame i holds left 4i and right 4i+2, so its mono value is 4i+1. Averaging frames 0 to 2
    // gives (1+5+9)/3 = 5, then 17 and 29, as checked below.
    repeat(4800) { pcm.putShort((it * 4).toShort()).putShort((it * 4 + 2).toShort()) }
    val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48_000, 2)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.path), format, pcm.array())

    // Every 3 input frames become 1 output sample: 4,800 / 3 = 1,600.
    assertEquals(1600L, decode(source.path))
    val samples = wavSamples(1600)
    assertEquals(listOf(5, 17, 29), samples.take(3).map { it.toInt() })
  }

  @Test
  fun encodePcmToM4aWritesTheEncodedFile() {
    val pcm = File(dir, "in.pcm").apply { writeBytes(ByteArray(32_000) { (it % 7).toByte() }) }
    val reply = dart.invoke(CHANNEL, "encodePcmToM4a", mapOf("source" to pcm.path, "destination" to "$dir/out.m4a")) as Map<*, *>
    val out = File(dir, "out.m4a")
    assertTrue(out.length() > 0)
    // The reply's bytes value equals the size of the file written.
    assertEquals(out.length(), reply["bytes"])
  }

  @Test
  fun errorsNameTheFault() {
    val wav = resource("tone-48k-stereo.wav")
    assertEquals("invalid_argument", fails("info", mapOf()))
    // A maxOutputSamples of 0 is rejected as an argument error before decoding.
    assertEquals("invalid_argument", fails("decodeToWav", mapOf("source" to wav, "destination" to "$dir/x.wav", "maxOutputSamples" to 0)))
    // A destination is required.
    assertEquals("invalid_argument", fails("encodePcmToM4a", mapOf("source" to wav)))
    val text = File(dir, "notes.wav").apply { writeText("not audio") }
    // Text with a .wav extension is reported as an unsupported format.
    assertEquals("unsupported_audio_format", fails("decodeToWav", mapOf("source" to text.path, "destination" to "$dir/x.wav", "maxOutputSamples" to 10)))
    // The tone's roughly 1,600 frames exceed a limit of 100, and the partly written destination is
    // not left behind.
    assertEquals("audio_import_too_long", fails("decodeToWav", mapOf("source" to wav, "destination" to "$dir/x.wav", "maxOutputSamples" to 100)))
    assertFalse(File(dir, "x.wav").exists())
    // A missing source is reported as an I/O error.
    assertEquals("audio_import_io_error", fails("info", mapOf("path" to "$dir/missing.m4a")))
  }

  private companion object {
    const val CHANNEL = "com.omi/audio_import"
  }
}
