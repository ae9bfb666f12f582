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
    override fun onTransferStarted(transferId: String) {
        AilyLog.d("WifiTransferManager", "Transfer started: $transferId")
        // A start event is reported as the Requesting state.
        WifiTransferManager.notifyTransferStateChanged(TransferState.Requesting(transferId))
    }

    override fun onTransferProgress(progress: TransferProgress) {
    }

    override fun onTransferCompleted(transferId: String, totalBytes: Long, durationMs: Long) {
        AilyLog.i("WifiTransferManager", "Transfer completed: $transferId, ${totalBytes} bytes, ${durationMs}ms")
        WifiTransferManager.notifyTransferStateChanged(TransferState.Completed(
            transferId,
            totalBytes,
            durationMs
        ))
    }

    override fun onTransferFailed(transferId: String?, exception: TransferException) {
        AilyLog.e("WifiTransferManager", "Transfer failed: $transferId", exception)
        // Logged twice: as an error and as a critical event under the "FILE_TRANSFER_FAILED" tag.
        AilyLog.critical("FILE_TRANSFER_FAILED", "File transfer failed", exception)
        // State listeners are notified before error listeners; transferId may be null here.
        WifiTransferManager.notifyTransferStateChanged(TransferState.Failed(
            transferId,
            exception
        ))
        WifiTransferManager.notifyError(exception)
    }

    override fun onTransferCancelled(transferId: String?) {
        AilyLog.i("WifiTransferManager", "Transfer cancelled: $transferId")
        // Cancelled carries no transfer id, so the state does not say which transfer stopped.
        WifiTransferManager.notifyTransferStateChanged(TransferState.Cancelled)
    }
}
