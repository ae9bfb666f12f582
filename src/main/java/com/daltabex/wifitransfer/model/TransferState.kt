package com.daltabex.wifitransfer.model

import com.daltabex.wifitransfer.exception.TransferException

/**
 * 传输状态 Sealed Class
 */
sealed class TransferState {
    /**
     * 空闲状态
     */
    object Idle : TransferState()

    /**
     * 正在请求文件
     */
    data class Requesting(
        val fileName: String,
    ) : TransferState()

    /**
     * 传输中
     * @param fileName 文件名
     * @param bytesReceived 已接收字节数
     * @param startTimeMs 传输开始时间（毫秒时间戳）
     */
    data class Transferring(
        val fileName: String,
        val bytesReceived: Long,
        val startTimeMs: Long,
    ) : TransferState()

    /**
     * 传输完成
     */
    data class Completed(
        val fileName: String,
        val totalBytes: Long,
        val durationMs: Long,
    ) : TransferState()

    /**
     * 传输失败
     */
    data class Failed(
        val fileName: String?,
        val error: TransferException,
    ) : TransferState()

    /**
     * 传输已取消
     */
    object Cancelled : TransferState()
}
