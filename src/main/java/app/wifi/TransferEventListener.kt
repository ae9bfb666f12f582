/*
 * Turns transfer callbacks into TransferState updates sent to WifiTransferManager and logs each
 * one. A start becomes Requesting with the file name. A completion becomes Completed with the byte
 * count and duration. A failure becomes Failed and is also passed on as an error, and a
 * cancellation becomes Cancelled.
 */
package app.wifi

import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.WifiTransferManager
import com.daltabex.wifitransfer.exception.TransferException
import com.daltabex.wifitransfer.listener.TransferListener
import com.daltabex.wifitransfer.model.TransferProgress
import com.daltabex.wifitransfer.model.TransferState

/**
 * 传输状态更新
 *
 * 监听传输的开始、完成、失败和进度事件
 */
internal class TransferEventListener : TransferListener {
    override fun onTransferStarted(fileName: String) {
        AilyLog.d("WifiTransferManager", "Transfer started: $fileName")
        WifiTransferManager.notifyTransferStateChanged(TransferState.Requesting(fileName))
    }

    override fun onTransferProgress(progress: TransferProgress) {
    }

    override fun onTransferCompleted(fileName: String, totalBytes: Long, durationMs: Long) {
        AilyLog.i("WifiTransferManager", "Transfer completed: $fileName, ${totalBytes} bytes, ${durationMs}ms")
        // Completed takes the file name, byte count and duration in milliseconds exactly as the
        // sender reported them.
        WifiTransferManager.notifyTransferStateChanged(TransferState.Completed(
            fileName,
            totalBytes,
            durationMs
        ))
    }

    override fun onTransferFailed(fileName: String?, exception: TransferException) {
        AilyLog.e("WifiTransferManager", "Transfer failed: $fileName", exception)
        // Besides the error log above, failures are also recorded at critical level under the
        // FILE_TRANSFER_FAILED key.
        AilyLog.critical("FILE_TRANSFER_FAILED", "File transfer failed", exception)
        // State listeners are notified before error listeners; fileName may be null here.
        WifiTransferManager.notifyTransferStateChanged(TransferState.Failed(
            fileName,
            exception
        ))
        WifiTransferManager.notifyError(exception)
    }

    override fun onTransferCancelled(fileName: String?) {
        AilyLog.i("WifiTransferManager", "Transfer cancelled: $fileName")
        // Cancelled carries no file name, so the state does not say which transfer stopped.
        WifiTransferManager.notifyTransferStateChanged(TransferState.Cancelled)
    }
}
