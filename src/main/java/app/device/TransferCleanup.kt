/*
 * Deletes recorder transfer data laid out as root/key/task and refuses anything outside that
 * shape. Each entry point checks paths first, collects what to remove, and deletes files before
 * directories. A failed delete counts as fatal only if the entry still exists. Bad input raises
 * IllegalArgumentException with transfer_path_invalid; symbolic links, unexpected entries or
 * failed deletes raise IllegalStateException with transfer_cleanup_pending, and anything already
 * removed stays removed.
 */
package app.device

import java.io.File
import java.nio.file.Files

/**
 * 录音传输工作区的删除工具。删除前拒绝符号链接和非预期的子节点；任一删除失败即抛出
 * `transfer_cleanup_pending` 并终止本轮。
 */
object TransferCleanup {
    fun deleteTransfers(root: File, keys: List<String>) {
        // Keys must be unique and exactly 64 lowercase hex characters, so each names one direct
        // child of root.
        require(keys.distinct().size == keys.size && keys.all { key -> key.matches(Regex("[a-f0-9]{64}")) }) {
            "transfer_path_invalid"
        }

        // 先校验并收集所有 key 下的文件和目录，再统一删除：先删文件，后删目录。
        val allFiles = mutableListOf<File>()
        val allDirectories = mutableListOf<File>()
        // Because collection finishes before any delete, a symlink or unexpected entry under any
        // key aborts the call before anything is removed.
        keys.forEach { key ->
            val workspace = File(root, key)
            if (Files.isSymbolicLink(workspace.toPath())) {
                error("transfer_cleanup_pending")
            }
            if (!workspace.exists()) {
                // A missing key directory is skipped without error.
                return@forEach
            }
            requireDeletableDirectory(workspace)
            val tasks = workspace.listFiles() ?: error("transfer_cleanup_pending")
            tasks.forEach { task ->
                if (!task.name.matches(Regex("[a-zA-Z0-9-]{1,80}"))) {
                    error("transfer_cleanup_pending")
                }
                requireDeletableDirectory(task)
                val (files, directories) = collectFiles(task)
                allFiles.addAll(files)
                allDirectories.addAll(directories)
                // Directories are appended child first: nested folders, then the task, then the
                // key directory. Each one is therefore empty when its turn comes.
                allDirectories.add(task)
            }
            allDirectories.add(workspace)
        }
        allFiles.forEach { file ->
            if (!file.delete() && file.exists()) {
                error("transfer_cleanup_pending")
            }
        }
        allDirectories.forEach { directory ->
            if (!directory.delete() && directory.exists()) {
                error("transfer_cleanup_pending")
            }
        }
    }

    private fun requireDeletableDirectory(directory: File) {
        if (Files.isSymbolicLink(directory.toPath()) || !directory.isDirectory) {
            error("transfer_cleanup_pending")
        }
    }

    fun deleteFileArtifacts(root: File, workspace: File, fileName: String) {
        checkFileName(fileName)
        // workspace must sit exactly two levels below root, with root as the canonical parent of
        // its key directory.
        val keyDirectory = workspace.parentFile ?: error("transfer_path_invalid")
        require(keyDirectory.parentFile?.canonicalFile == root.canonicalFile) { "transfer_path_invalid" }
        require(
            !Files.isSymbolicLink(keyDirectory.toPath()) &&
                !Files.isSymbolicLink(workspace.toPath()),
        ) { "transfer_path_invalid" }
        if (!workspace.exists()) {
            return
        }
        // For "rec.opus" this gives "rec", so both "rec.wav" and "rec.opus.wav" are tried. A name
        // without a dot stays whole, and the two .wav entries then coincide.
        val wavName = fileName.substringBeforeLast('.', fileName)
        val artifacts = listOf(
            fileName,
            "$fileName.partial",
            "$fileName.metadata",
            "$fileName.metadata.part",
            "$fileName.complete",
            "$fileName.wifi.partial",
            "$wavName.wav",
            "$fileName.wav",
            "$fileName.restored.asr",
            "$fileName.restored.wav",
            "$fileName.resume.asr",
            "$fileName.resume.asr.part",
        )
        // 逐项检查并删除：同名项可能已被前面的项删除。
        artifacts
            .asSequence()
            .map { name -> File(workspace, name) }
            .filter { file -> file.exists() || Files.isSymbolicLink(file.toPath()) }
            .forEach { file ->
                if (Files.isSymbolicLink(file.toPath()) || !file.isFile) {
                    // The filter keeps dangling symbolic links, whose exists() is false, so they
                    // abort here instead of being skipped.
                    error("transfer_cleanup_pending")
                }
                if (!file.delete() && file.exists()) {
                    error("transfer_cleanup_pending")
                }
            }
    }

    fun deleteWorkspace(root: File, workspace: File) {
        val keyDirectory = workspace.parentFile ?: error("transfer_path_invalid")
        require(keyDirectory.parentFile?.canonicalFile == root.canonicalFile) { "transfer_path_invalid" }
        require(
            !Files.isSymbolicLink(keyDirectory.toPath()) &&
                !Files.isSymbolicLink(workspace.toPath()),
        ) { "transfer_path_invalid" }
        if (!workspace.exists()) {
            return
        }
        if (!workspace.isDirectory) {
            error("transfer_cleanup_pending")
        }
        val (files, directories) = collectFiles(workspace)
        files.forEach { file ->
            if (!file.delete() && file.exists()) {
                error("transfer_cleanup_pending")
            }
        }
        directories.forEach { directory ->
            if (!directory.delete() && directory.exists()) {
                error("transfer_cleanup_pending")
            }
        }
        // The workspace goes last; its key directory is left in place.
        if (!workspace.delete() && workspace.exists()) {
            error("transfer_cleanup_pending")
        }
    }

    /**
     * Accepts only regular files and directories named wifi or asr-decode-digits that hold only
     * regular files. It does not descend further and returns all files, nested ones included, plus
     * those directories.
     */
    private fun collectFiles(workspace: File): Pair<List<File>, List<File>> {
        val files = mutableListOf<File>()
        val directories = mutableListOf<File>()
        val children = workspace.listFiles() ?: error("transfer_cleanup_pending")
        children.forEach { file ->
            if (Files.isSymbolicLink(file.toPath())) {
                error("transfer_cleanup_pending")
            }
            when {
                file.isFile -> files.add(file)
                file.isDirectory && (
                    file.name == "wifi" || file.name.matches(Regex("asr-decode-[0-9]+"))
                    ) -> {
                    val nested = file.listFiles() ?: error("transfer_cleanup_pending")
                    nested.forEach { child ->
                        if (Files.isSymbolicLink(child.toPath()) || !child.isFile) {
                            error("transfer_cleanup_pending")
                        }
                    }
                    files.addAll(nested)
                    directories.add(file)
                }
                else -> error("transfer_cleanup_pending")
            }
        }
        return files to directories
    }
}
