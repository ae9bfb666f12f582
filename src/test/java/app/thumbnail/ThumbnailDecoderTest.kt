/*
 * Tests the checks the base ThumbnailDecoder makes around decodeBuffer, through a subclass that
 * reads a long at index 0. A whole buffer decodes. A buffer whose position is not zero must throw
 * IllegalArgumentException, and a null data buffer must throw NullPointerException.
 */
package app.thumbnail

import androidx.media3.common.Metadata
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ThumbnailDecoderTest {
  /** Reads a big-endian timestamp from the buffer's data. */
  private val decoder = object : ThumbnailDecoder() {
    override fun decodeBuffer(thumbnailInputBuffer: ThumbnailInputBuffer, data: ByteBuffer) =
      Metadata(ThumbnailMetadata(data.getLong(0)))
  }

  @Test
  fun decodesAWholeBufferAndRefusesAnOffsetOne() {
    val input = ThumbnailInputBuffer()
    // The indexed putLong writes without moving the position, so the buffer still starts at 0.
    input.data = ByteBuffer.allocate(8).putLong(0, 1_500_000L)

    assertEquals(ThumbnailMetadata(1_500_000L), decoder.decode(input).get(0))

    // Moving the position to 2 is enough to be refused, though the bytes are unchanged.
    input.data.position(2)
    assertThrows(IllegalArgumentException::class.java) { decoder.decode(input) }
    input.data = null
    assertThrows(NullPointerException::class.java) { decoder.decode(input) }
  }
}
