package com.daltabex.wifitransfer.model

import com.daltabex.wifitransfer.exception.WifiTransferException

/**
 * 传输结果 Sealed Class
 * 用于区分成功和失败的传输结果
 */
sealed class TransferResult {
    /**
     * 传输成功
     */
    data class Success(
        val filePath: String,
        val fileSizeBytes: Long,
        val durationMs: Long,
    ) : TransferResult()

    /**
     * 传输失败
     */
    data class Failure(
        val fileName: String?,
        val exception: WifiTransferException,
    ) : TransferResult()
}
