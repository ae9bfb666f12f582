/*
 * Byte helpers for okio code: a bounds check, resolving the sentinel defaults for cursors and
 * sizes, comparing array ranges, and reversing the byte order of Int and Long.
 */
package bytes

import okio.Buffer
import okio.ByteString

/** Shared sentinel meaning "no cursor given"; replaced by a fresh cursor on use. */
@JvmField
val NO_CURSOR = Buffer.UnsafeCursor()

/** Sentinel meaning "use the whole size". */
val DEFAULT_SIZE = -1234567890

fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
  // The or of offset and byteCount is negative when either one is. Comparing against size - offset
  // avoids the overflow that offset + byteCount could cause. For example, size 10, offset 4,
  // byteCount 7 throws.
  if (((offset or byteCount) < 0) || (offset > size) || ((size - offset) < byteCount)) {
    throw ArrayIndexOutOfBoundsException(
        "size=" + size +
            " offset=" + offset +
            " byteCount=" + byteCount,
    )
  }
}

fun resolveDefault(unsafeCursor: Buffer.UnsafeCursor): Buffer.UnsafeCursor {
  // The identity check means only the shared NO_CURSOR object is replaced.
  return if (unsafeCursor === NO_CURSOR) Buffer.UnsafeCursor() else unsafeCursor
}

fun ByteString.resolveDefaultSize(value: Int): Int {
  return if (value == DEFAULT_SIZE) this.size else value
}

fun ByteArray.resolveDefaultLength(value: Int): Int {
  return if (value == DEFAULT_SIZE) this.size else value
}

inline fun Int.reverseBytes(): Int {
  // 0x11223344 becomes 0x44332211, and ushr keeps the top byte from sign-extending.
  return ((this and -0x1000000) ushr 24) or ((this and 0x00ff0000) ushr 8) or ((this and 0x0000ff00) shl 8) or ((this and 0x000000ff) shl 24)
}

fun rangeEquals(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
  // Nothing is bounds-checked up front, so a range past either array throws, and byteCount 0
  // returns true.
  for (i in 0 until byteCount) {
    if (a[i + aOffset] != b[i + bOffset]) return false
  }
  return true
}

fun Long.reverseBytes(): Long {
  // Each masked byte is shifted to its mirrored position, and the top byte uses ushr so its sign
  // is not extended.
  return (this and 0x00000000000000FF shl 56
      ) or (this and 0x000000000000FF00 shl 40
      ) or (this and 0x0000000000FF0000 shl 24
      ) or (this and 0x00000000FF000000 shl 8
      ) or (this and 0x000000FF00000000 ushr 8
      ) or (this and 0x0000FF0000000000 ushr 24
      ) or (this and 0x00FF000000000000 ushr 40
      ) or (this and -0x100000000000000 ushr 56)
}
