/*
 * Formats bytes as two-digit uppercase hex, joining arrays with single spaces.
 */
package app.ota

// Hex 工具
fun Byte.formatByte() = "%02X".format(this)
fun ByteArray.toHexString() = joinToString(" ") { it.formatByte() }
