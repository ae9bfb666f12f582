/*
 * Immutable snapshot of a recorder transfer: current file, byte and file counts, transport state
 * and flags.
 */
package app.device

data class RecorderTransferProgress(
    val fileName: String,
    val bytesReceived: Long,
    val totalBytes: Long,
    val completedFiles: Int,
    val totalFiles: Int,
    val message: String,
    val transport: TransferTransport,
    val transportRevision: Long,
    val phase: String,
    val restartedCurrentFile: Boolean,
    val canSwitchToWifi: Boolean
)
