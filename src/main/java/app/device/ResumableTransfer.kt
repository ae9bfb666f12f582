/*
 * Tracks one transferred entry in a workspace through three sibling files: a partial payload, a
 * complete payload, and a properties file recording declared size and duration, scope and
 * continuation ids, and a byte count. prepareResume runs before a transfer to decide whether the
 * complete file can be reused and to delete leftovers that cannot be resumed; markComplete and
 * recoverPartial record progress afterwards. Each path is checked for a symbolic link before it is
 * read, deleted or replaced, and metadata is written to a temporary file and moved into place
 * atomically.
 */
package app.device

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

class ResumableTransfer(
    private val workspace: File,
    private val entry: AilyFileEntry,
    private val scopeId: String?,
    private val continuationId: String?,
) {
    val partialFile = File(workspace, "${entry.name}.partial")
    val completeFile = File(workspace, "${entry.name}.complete")
    private val metadataFile = File(workspace, "${entry.name}.metadata")

    /** Returns true when a recorded complete payload can be reused; otherwise removes stale leftovers. */
    @Suppress("CyclomaticComplexMethod", "ReturnCount")
    fun prepareResume(retry: Boolean): Boolean {
        val metadata = readMetadata()
        // False only when stored metadata names a different continuationId; no requested id, no
        // metadata or no stored id all count as matching.
        val matchingContinuation =
            continuationId == null ||
                metadata?.getProperty("continuationId")?.let { it == continuationId } != false
        // Each metadata write replaces the whole file, so metadata last written by recoverPartial
        // has no completeBytes and the complete file is discarded here.
        if (matchingContinuation && hasValidProgress(completeFile, metadata, "complete")) return true
        deleteIfExists(completeFile)
        // A partial is kept only if metadata ties it to the same non-blank scope or continuation
        // id; a scopeId stored blank never matches.
        val expectedScope = !scopeId.isNullOrBlank() &&
            metadata?.getProperty("scopeId") == scopeId
        val continuationScope = !continuationId.isNullOrBlank() &&
            metadata?.getProperty("continuationId") == continuationId
        // With 1000 declared bytes, a 400-byte partial is incomplete and may resume, while a
        // 1000-byte one is deleted; a declared size of 0 never resumes.
        val incomplete = entry.sizeBytes > 0L && partialFile.length() < entry.sizeBytes
        // A retry always restarts from scratch.
        val resumable = !retry && matchingContinuation &&
            (expectedScope || continuationScope) && incomplete &&
            hasValidProgress(partialFile, metadata, "partial")
        if (!resumable) deleteIfExists(partialFile)
        // The Wi-Fi partial is removed whatever was decided above.
        deleteIfExists(File(workspace, "${entry.name}.wifi.partial"))
        // Returns false even when a partial is kept; the caller sees that partial only through
        // partialFile.
        return false
    }

    private fun hasValidProgress(
        file: File,
        metadata: Properties?,
        kind: String,
    ): Boolean {
        // A link throws rather than returning false, so the caller's whole decision aborts.
        if (Files.isSymbolicLink(file.toPath())) throw IllegalStateException("transfer_path_invalid")
        return file.isFile &&
            metadata != null &&
            file.length() > 0L &&
            (metadata.getProperty("${kind}Bytes")?.toLongOrNull() ?: 0L) > 0L
    }

    private fun readMetadata(): Properties? {
        if (Files.isSymbolicLink(metadataFile.toPath())) throw IllegalStateException("transfer_path_invalid")
        if (!metadataFile.isFile) return null
        return try {
            val metadata = Properties()
            FileInputStream(metadataFile).use { metadata.load(it) }
            // Metadata is accepted only for versions 2 or 3 and only if declared bytes and seconds
            // match this entry exactly; otherwise it is treated as absent.
            val isValid = metadata.getProperty("version") in arrayOf("2", "3") &&
                metadata.getProperty("declaredBytes") == entry.sizeBytes.toString() &&
                metadata.getProperty("declaredSeconds") == entry.durationSeconds.toString()
            metadata.takeIf { isValid }
        } catch (e: Exception) {
            // Unreadable or malformed metadata is treated as absent instead of failing.
            null
        }
    }

    fun markComplete() {
        // completeFile must already exist as a regular file, or writeMetadata throws.
        writeMetadata(completeFile, "complete")
    }

    /**
     * Does nothing when a complete file exists or the partial is missing or empty.
     */
    fun recoverPartial() {
        if (
            !completeFile.exists() &&
            partialFile.isFile &&
            partialFile.length() > 0L
        ) {
            writeMetadata(partialFile, "partial")
        }
    }

    private fun deleteIfExists(file: File) {
        if (Files.isSymbolicLink(file.toPath())) throw IllegalStateException("transfer_path_invalid")
        // A failed delete stops the caller instead of leaving stale data behind.
        if (file.exists() && !file.delete()) throw IllegalStateException("transfer_cleanup_pending")
    }

    private fun writeMetadata(
        payloadFile: File,
        kind: String,
    ) {
        if (Files.isSymbolicLink(payloadFile.toPath()) || !payloadFile.isFile) {
            throw IllegalStateException("transfer_path_invalid")
        }
        // The recorded count comes from the file's real length when written, not from the declared
        // size.
        val payloadBytes = payloadFile.length()
        val properties = Properties()
        properties.setProperty("version", "3")
        properties.setProperty("declaredBytes", entry.sizeBytes.toString())
        properties.setProperty("declaredSeconds", entry.durationSeconds.toString())
        properties.setProperty("scopeId", scopeId.orEmpty())
        // Omitted when null, which later makes any requested continuation count as matching.
        continuationId?.let { properties.setProperty("continuationId", it) }
        properties.setProperty("${kind}Bytes", payloadBytes.toString())
        // Writing beside the target and moving it in means readers never see half-written
        // metadata.
        val temporary = File("${metadataFile.path}.part")
        fun denyLinkedPath() {
            if (
                Files.isSymbolicLink(temporary.toPath()) ||
                Files.isSymbolicLink(metadataFile.toPath())
            ) {
                throw IllegalStateException("transfer_path_invalid")
            }
        }
        denyLinkedPath()
        FileOutputStream(temporary).use { output ->
            properties.store(output, null)
            // Syncs to disk before the rename so the moved file holds the full contents.
            output.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            metadataFile.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
