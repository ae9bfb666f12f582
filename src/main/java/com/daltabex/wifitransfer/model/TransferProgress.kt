package com.daltabex.wifitransfer.model

/**
 * Progress information for an ongoing file transfer.
 */
data class TransferProgress(
    val fileName: String,
    val bytesReceived: Long,
    val startTimeMs: Long,
    val lastUpdateMs: Long = System.currentTimeMillis()
) {
    /** Duration of the transfer in milliseconds */
    val durationMs: Long
        get() = lastUpdateMs - startTimeMs
    
    /** Transfer rate in bytes per second */
    val transferRateBytesPerSec: Double
        get() = if (durationMs > 0) bytesReceived * 1000.0 / durationMs else 0.0
    
    /** Returns a copy with the added byte count and an updated timestamp */
    fun withAdditionalBytes(additionalBytes: Int): TransferProgress {
        // startTimeMs is kept, so the rate is a whole-transfer average: 4,000 bytes over 2,000 ms
        // gives 2,000 bytes/sec. This instance stays unchanged.
        return copy(
            bytesReceived = bytesReceived + additionalBytes,
            lastUpdateMs = System.currentTimeMillis()
        )
    }
}
