/*
 * Formats bytes as uppercase two-digit hex, joined by single spaces.
 */
package app.device

fun ByteArray.toHex(): String = joinToString(" ") { it.toHex() }

fun Byte.toHex(): String {
  // Masking keeps a negative byte such as -1 as FF.
  return "%02X".format(toInt() and 0xFF)
}
