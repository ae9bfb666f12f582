/*
 * Computes a file's SHA-256 as lowercase hex, reading 64 KiB chunks so the file is never held
 * whole in memory.
 */
package app.device

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

fun sha256Hex(file: File): String {
    if (Files.isSymbolicLink(file.toPath()) || !file.isFile) throw IllegalStateException("transfer_path_invalid")
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Masking keeps each byte in 0..255, so -1 prints as ff.
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
