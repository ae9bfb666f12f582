package bleinternal

/**
 * The UTF-8 text of bytes[start, end), with end clamped to the array and NUL padding and blanks
 * trimmed; empty when nothing lies in the range.
 */
fun readField(bytes: ByteArray, start: Int, end: Int): String {
    val to = minOf(end, bytes.size)
    if (start >= to) return ""
    return String(bytes, start, to - start, Charsets.UTF_8).trim { it <= ' ' || it == '\u0000' }
}
