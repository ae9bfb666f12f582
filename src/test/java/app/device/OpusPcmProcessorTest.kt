/*
 * Encodes one second of a 440 Hz tone with the Concentus Opus encoder, packs it the way the
 * recorder frames audio, and checks that OpusPcmProcessor decodes it back to the same pitch for
 * every AsrModel. It also checks that a second processor can't be initialised while one is open,
 * and that a corrupt frame yields an error code without stopping later decodes.
 */
package app.device

import com.daltabex.audio.OpusProcessor
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpusPcmProcessorTest {
  /** One second of a 440 Hz tone as the recorder sends it: 400-byte frames of five 20 ms packets. */
  private fun toneFrames(): List<ByteArray> {
    // At a fixed 32 kbit/s, each 20 ms packet of 320 samples is 32 000 × 0.02 / 8 = 80 bytes,
    // which encode must return exactly.
    val encoder = OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_AUDIO).apply { bitrate = 32_000; useVBR = false }
    val samples = ShortArray(16_000) { (sin(2 * PI * 440 * it / 16_000) * 12_000).toInt().toShort() }
    val packets = (0 until 50).map { n ->
      ByteArray(80).also { assertEquals(80, encoder.encode(samples, n * 320, 320, it, 0, 80)) }
    }
    // Fifty packets join in fives into ten 400-byte frames.
    return packets.chunked(5) { it.reduce(ByteArray::plus) }
  }

  @Test
  fun eachGenerationDecodesTheToneAtItsPitch() {
    val frames = toneFrames()
    for (model in AsrModel.entries) {
      val processor = OpusPcmProcessor()
      processor.init(model)
      assertThrows(IllegalStateException::class.java) { processor.init(model) }
      assertThrows(GateBusyException::class.java) { OpusPcmProcessor().init(model) }

      val pcm = frames.flatMap { frame ->
        val out = ByteArray(3200)
        // Each frame decodes to 5 × 320 samples × 2 bytes = 3200 bytes.
        assertEquals(3200, processor.decodeOpusToPcm(frame, out))
        out.asList()
      }
      processor.close()

      // Little-endian 16-bit samples: the low byte is masked, while the high byte keeps its sign
      // through shl 8.
      val samples = (0 until pcm.size / 2).map { (pcm[2 * it].toInt() and 0xFF) or (pcm[2 * it + 1].toInt() shl 8) }
      // Skip the decoder's start-up; half a second of 440 Hz crosses zero 440 times.
      val crossings = samples.drop(4_000).take(8_000).zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
      // The tolerance of 3% allows about 13 crossings either way.
      assertEquals(model.name, 440.0, crossings.toDouble(), 440 * 0.03)
    }
  }

  @Test
  fun aCorruptFrameReturnsTheErrorCode() {
    val frames = toneFrames()
    val processor = OpusPcmProcessor()
    processor.init(AsrModel.FIRST)
    val out = ByteArray(3200)
    // A code-3 packet that declares no frames is not valid Opus.
    val corrupt = frames[0].copyOf().also { it[0] = 0x03; it[1] = 0 }

    assertEquals(OpusProcessor.OPUS_PROCESSOR_ERROR_PROCESSING, processor.decodeOpusToPcm(corrupt, out))
    // The processor keeps working after the error.
    assertEquals(3200, processor.decodeOpusToPcm(frames[2], out))
    processor.close()
  }
}
