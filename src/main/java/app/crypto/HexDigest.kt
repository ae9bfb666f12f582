/*
 * Returns the SHA-1 digest of the bytes as lowercase, zero-padded hex text.
 */
package app.crypto

import java.security.MessageDigest

object HexDigest {
    fun sha1Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") {
            "%02x".format(it)
        }
}
