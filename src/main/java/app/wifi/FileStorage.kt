/*
 * Handles the on-disk side of a received file: picking a non-clashing path inside the target
 * directory, opening a buffered stream, appending chunks, closing it and deleting leftovers. A
 * File from prepareOutputFile is opened with createOutputStream, fed through writeData and
 * finished with closeOutputStream, or removed with deletePartialFile after a failure. Preparation
 * and write failures surface as StorageException subtypes, while close and delete failures are
 * only logged.
 */
package app.wifi

import android.content.Context
import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.exception.StorageException
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * 文件存储处理类
 * 
 * 负责文件存储相关的操作，包括：
 * - 准备输出文件（创建目录、处理文件名冲突）
 * - 创建输出流
 * - 写入数据
 * - 关闭输出流
 * - 删除部分写入的文件
 * - 存储权限验证
 * 
 * @param context Android 应用上下文，用于访问文件系统
 */
class FileStorage(private val context: Context) {

    /**
     * 准备输出文件
     * 
     * 验证文件名，确保目录存在，检查写入权限，并处理命名冲突。
     * 
     * @param fileName 要保存的文件名
     * @param outputDir 文件保存目录，如果为 null 则使用应用内部存储目录
     * @return 准备好的输出文件对象
     * @throws StorageException 如果文件名无效、目录创建失败或权限不足
     */
    fun prepareOutputFile(fileName: String, outputDir: File?): File {
        AilyLog.d("WifiTransferManager", "prepareOutputFile: fileName=$fileName, outputDir=${outputDir?.absolutePath}")
        
        // 步骤 1: 验证文件名
        if (fileName.isBlank()) {
            AilyLog.e("WifiTransferManager", "Invalid file name: blank or empty")
            throw StorageException.InvalidFileNameException(fileName)
        }
        
        // 步骤 2: 确定保存目录
        val targetDir = outputDir ?: context.filesDir
        // A null outputDir falls back to the app's internal files directory, which
        // hasWritePermission accepts by prefix. Permission is checked before the directory is
        // created, so for a missing directory the answer comes from its nearest existing ancestor.
        AilyLog.d("WifiTransferManager", "Target directory: ${targetDir.absolutePath}")
        
        // 步骤 3: 检查写入权限
        if (!hasWritePermission(targetDir)) {
            AilyLog.e("WifiTransferManager", "No write permission for directory: ${targetDir.absolutePath}")
            throw StorageException.StoragePermissionException(targetDir.absolutePath)
        }
        
        // 步骤 4: 确保目录存在
        if (!targetDir.exists()) {
            AilyLog.i("WifiTransferManager", "Creating directory: ${targetDir.absolutePath}")
            try {
                // mkdirs returns false when it cannot create every missing level. That case and a
                // SecurityException both become DirectoryCreationException.
                val created = targetDir.mkdirs()
                if (!created) {
                    AilyLog.e("WifiTransferManager", "Failed to create directory: ${targetDir.absolutePath}")
                    throw StorageException.DirectoryCreationException(targetDir.absolutePath, null)
                }
                AilyLog.i("WifiTransferManager", "Directory created successfully: ${targetDir.absolutePath}")
            } catch (e: SecurityException) {
                AilyLog.e("WifiTransferManager", "Security exception creating directory: ${targetDir.absolutePath}", e)
                throw StorageException.DirectoryCreationException(targetDir.absolutePath, e)
            }
        } else {
            AilyLog.d("WifiTransferManager", "Directory already exists: ${targetDir.absolutePath}")
        }
        
        // 步骤 5: 处理文件名冲突
        val outputFile = resolveNamingConflict(targetDir, fileName)
        
        // 步骤 6: 确保输出文件位于保存目录之内
        if (!isInsideDirectory(targetDir, outputFile)) {
            // The check runs after conflict resolution, so the final name, including any added
            // counter, is what gets tested; a name such as ../x resolves above targetDir and is
            // rejected.
            AilyLog.e("WifiTransferManager", "Invalid file name: resolves outside target directory: $fileName")
            throw StorageException.InvalidFileNameException(fileName)
        }
        
        return outputFile
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        return try {
            // Canonical paths resolve .. segments and symbolic links before the comparison. Any
            // error while resolving them counts as outside.
            val basePath = directory.canonicalFile.path
            // The trailing separator stops a sibling such as /data/files2 from matching the base
            // /data/files. The directory itself never matches either, only entries under it.
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            file.canonicalFile.path.startsWith(prefix)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 验证存储权限
     * 
     * 检查是否有权限向指定目录写入文件。
     * 
     * 权限验证策略：
     * 1. 应用内部存储目录（filesDir, cacheDir）及其子目录视为可写
     * 2. 外部存储的应用专属目录及其子目录视为可写
     * 3. 对于其他目录，检查目录本身或其最近的已存在父目录是否可写
     * 
     * @param directory 要验证的目录
     * @return 如果有写入权限则返回 true，否则返回 false
     */
    private fun hasWritePermission(directory: File): Boolean {
        // 应用内部存储和缓存目录始终可写
        val internalDirs = listOf(
            context.filesDir,
            context.cacheDir,
            context.getExternalFilesDir(null),
            context.externalCacheDir
        )
        
        // 检查目录是否是应用内部存储目录或其子目录
        val isInternalDir = internalDirs.any { internalDir ->
            internalDir != null && directory.absolutePath.startsWith(internalDir.absolutePath)
        }
        
        // isInternalDir is a plain string prefix test on absolute paths, so anything under
        // filesDir, cacheDir or either external app directory passes without checking the file
        // system. Null external directories are skipped.
        if (isInternalDir) {
            return true
        }
        
        // 对于其他目录，检查文件系统的写入权限
        return if (directory.exists()) {
            // 目录存在，检查是否可写
            directory.canWrite()
        } else {
            // 目录不存在，检查父目录是否可写
            val parentDir = directory.parentFile
            // Example: for a missing /a/b/c where /a exists and /a/b does not, the check recurses
            // on /a/b, whose existing parent /a then decides through canWrite. Reaching a null
            // parent returns false.
            if (parentDir != null) {
                parentDir.exists() && parentDir.canWrite() ||
                hasWritePermission(parentDir)  // 递归检查父目录
            } else {
                // 没有父目录（可能是根目录），无法写入
                false
            }
        }
    }

    /**
     * 创建输出流
     * 
     * @param file 输出文件
     * @return 缓冲输出流
     * @throws StorageException 如果创建流失败
     */
    fun createOutputStream(file: File): BufferedOutputStream {
        AilyLog.d("WifiTransferManager", "createOutputStream: file=${file.absolutePath}")
        return try {
            // FileOutputStream creates or truncates the file. The 16384-byte buffer batches small
            // network chunks into fewer disk writes.
            val stream = BufferedOutputStream(
                FileOutputStream(file),
                16384
            )
            AilyLog.i("WifiTransferManager", "Output stream created successfully: ${file.absolutePath}")
            stream
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Failed to create output stream: ${file.absolutePath}", e)
            throw StorageException.FileWriteException(file.absolutePath, e)
        }
    }

    /**
     * 写入数据
     * 
     * @param outputStream 输出流
     * @param data 要写入的数据
     * @throws StorageException 如果写入失败
     */
    fun writeData(outputStream: BufferedOutputStream, data: ByteArray) {
        try {
            outputStream.write(data)
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Failed to write data to stream: ${data.size} bytes", e)
            // The stream carries no path, so the exception holds the literal "stream" where the
            // other methods pass a file path.
            throw StorageException.FileWriteException("stream", e)
        }
    }

    /**
     * 关闭输出流
     * 
     * @param outputStream 要关闭的输出流
     */
    fun closeOutputStream(outputStream: BufferedOutputStream) {
        try {
            // An explicit flush lets a flush failure be logged apart from a close failure. If
            // either one throws, the catch tries close once more, so the file handle is released
            // where possible.
            outputStream.flush()
            outputStream.close()
            AilyLog.d("WifiTransferManager", "Output stream closed successfully")
        } catch (e: Exception) {
            // 关闭失败不抛出异常，只记录错误
            AilyLog.w("WifiTransferManager", "Error flushing output stream", e)
            try {
                outputStream.close()
                AilyLog.d("WifiTransferManager", "Output stream closed after flush error")
            } catch (closeError: Exception) {
                AilyLog.e("WifiTransferManager", "Error closing output stream", closeError)
            }
        }
    }

    /**
     * 删除部分写入的文件
     * 
     * 当传输失败时，删除已写入的部分数据。
     * 
     * @param file 要删除的文件
     */
    fun deletePartialFile(file: File) {
        try {
            // A file that does not exist is not an error, so this can be called even when the
            // transfer never created the file.
            if (file.exists()) {
                // A failed delete is only logged; the caller is never told whether the file is
                // gone.
                val deleted = file.delete()
                if (deleted) {
                    AilyLog.i("WifiTransferManager", "File deleted successfully: ${file.absolutePath}")
                } else {
                    AilyLog.w("WifiTransferManager", "Failed to delete file: ${file.absolutePath}")
                }
            } else {
                AilyLog.d("WifiTransferManager", "File does not exist, nothing to delete: ${file.absolutePath}")
            }
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Error deleting file: ${file.absolutePath}", e)
        }
    }

    /**
     * 验证文件名冲突
     * 
     * 如果文件名已存在，自动重命名。
     * 重命名策略：在扩展名前添加序号。
     * 
     * @param directory 保存目录
     * @param fileName 原始文件名
     * @return 处理后的输出文件对象
     * @throws StorageException 如果命名冲突解决失败（例如尝试次数过多）
     */
    private fun resolveNamingConflict(directory: File, fileName: String): File {
        AilyLog.d("WifiTransferManager", "resolveNamingConflict: directory=${directory.absolutePath}, fileName=$fileName")
        
        val file = File(directory, fileName)
        
        // 如果文件不存在，直接返回
        if (!file.exists()) {
            AilyLog.d("WifiTransferManager", "No naming conflict, using original file name: $fileName")
            return file
        }
        
        AilyLog.i("WifiTransferManager", "File already exists, resolving naming conflict: $fileName")
        
        // 文件已存在，需要重命名
        // 分离文件名和扩展名
        val lastDotIndex = fileName.lastIndexOf('.')
        val nameWithoutExt: String
        val extension: String
        
        // The name is split at the last dot only when that dot is neither the first nor the last
        // character. report.pdf gives report plus .pdf, while .bashrc and name. keep the whole
        // name as the base with no extension.
        if (lastDotIndex > 0 && lastDotIndex < fileName.length - 1) {
            nameWithoutExt = fileName.substring(0, lastDotIndex)
            extension = fileName.substring(lastDotIndex)
        } else {
            nameWithoutExt = fileName
            extension = ""
        }
        
        AilyLog.d("WifiTransferManager", "Parsed file name: baseName=$nameWithoutExt, extension=$extension")
        
        // 尝试添加序号
        var counter = 1
        // Probing stops at a counter of 1000, such as report(1000).pdf; if every candidate exists,
        // the method throws NamingConflictException.
        val maxAttempts = 1000  // 防止无限循环
        
        while (counter <= maxAttempts) {
            // Example: if report.pdf and report(1).pdf both exist, the loop returns report(2).pdf;
            // a dotfile such as .bashrc becomes .bashrc(1).
            val newFileName = "${nameWithoutExt}(${counter})$extension"
            val newFile = File(directory, newFileName)
            
            if (!newFile.exists()) {
                AilyLog.i("WifiTransferManager", "Naming conflict resolved: $fileName -> $newFileName")
                return newFile
            }
            
            counter++
        }
        
        // 如果尝试了 1000 次仍然冲突，抛出异常
        AilyLog.e("WifiTransferManager", "Failed to resolve naming conflict after $maxAttempts attempts: $fileName")
        throw StorageException.NamingConflictException(fileName)
    }
}
