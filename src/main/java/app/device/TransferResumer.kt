/*
 * Restores a partial download from a side file named after the entry in the workspace. It first
 * checks the paths and the side file's size. The file is then handed to ResumableTransfer, which
 * either reports the finished file or recovers the partial one.
 */
package app.device

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

fun resumePartialTransfer(
    root: File, workspace: File, entry: AilyFileEntry, scopeId: String, taskId: String, expectedSize: Long
): Long {
    checkFileName(entry.name)
    val sideDirectory = checkNotNull(workspace.parentFile) { "transfer_path_invalid" }
    // The workspace's grandparent must resolve to root, and neither the side directory nor the
    // workspace may be a symbolic link.
    if (sideDirectory.parentFile?.canonicalFile != root.canonicalFile || Files.isSymbolicLink(sideDirectory.toPath()) ||
        Files.isSymbolicLink(workspace.toPath())) throw IllegalArgumentException("transfer_path_invalid")
    val side = File(workspace, "${entry.name}.resume.asr")
    // expectedSize must be between 1 and 0xffffffff and equal the side file's length.
    if (Files.isSymbolicLink(side.toPath()) || !side.isFile || expectedSize !in 1..0xffff_ffffL ||
        side.length() != expectedSize) throw IllegalArgumentException("transfer_integrity_changed")
    try {
        val resumable = ResumableTransfer(workspace, entry, scopeId, taskId)
        // If the transfer is already complete, the length of the finished file is returned.
        if (resumable.prepareResume(retry = false)) return resumable.completeFile.length()
        // The side file replaces the partial file only when the partial is missing or shorter than
        // expected.
        if (!resumable.partialFile.isFile || resumable.partialFile.length() < expectedSize) {
            Files.move(side.toPath(), resumable.partialFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }
        resumable.recoverPartial()
        return resumable.partialFile.length()
    } finally {
        // A side file that cannot be deleted throws. That exception replaces any result or
        // exception from the try block.
        if (side.exists() && !side.delete()) throw IllegalStateException("transfer_cleanup_pending")
    }
}
