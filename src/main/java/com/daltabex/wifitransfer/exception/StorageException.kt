package com.daltabex.wifitransfer.exception

/**
 * Storage-related exceptions.
 */
sealed class StorageException(
    message: String,
    cause: Throwable? = null
) : WifiTransferException(message, cause) {
    
    /**
     * Insufficient storage space.
     */
    class InsufficientStorageException(
        val requiredBytes: Long? = null
    ) : StorageException("Insufficient storage space")
    
    /**
     * Failed to create directory.
     */
    class DirectoryCreationException(
        val directory: String,
        cause: Throwable? = null
    ) : StorageException("Failed to create directory: $directory", cause)
    
    /**
     * File write operation failed.
     */
    class FileWriteException(
        val filePath: String,
        cause: Throwable
    ) : StorageException("Failed to write file: $filePath", cause)
    
    /**
     * Invalid file name.
     */
    class InvalidFileNameException(
        val fileName: String
    ) : StorageException("Invalid file name: $fileName")
    
    /**
     * Failed to resolve file naming conflict.
     */
    class NamingConflictException(
        val fileName: String
    ) : StorageException("Failed to resolve naming conflict for: $fileName")
    
    /**
     * No permission to write to directory.
     */
    class StoragePermissionException(
        val directory: String
    ) : StorageException("No write permission for directory: $directory")
}
