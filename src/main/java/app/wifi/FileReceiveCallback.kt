/*
 * Receives a file chunk by chunk into storage and turns the end of the transfer into a
 * TransferResult. Storage, stream, file and byte count are read through shared Ref holders, so
 * whoever creates the callback can fill them in later. Each one must be set before the matching
 * callback runs, because every access uses !!. Chunks are appended and counted, and progress is
 * posted to the main thread. Completion or error closes the stream and completes resultHandler
 * with Success or Failure; a CompletableDeferred keeps only its first value, so any later
 * completion call has no effect.
 */
package app.wifi

import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.WifiTransferManager
import com.daltabex.wifitransfer.exception.StorageException
import com.daltabex.wifitransfer.exception.TransferException
import com.daltabex.wifitransfer.exception.WifiTransferException
import com.daltabex.wifitransfer.model.TransferProgress
import com.daltabex.wifitransfer.model.TransferResult
import java.io.BufferedOutputStream
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref

/**
 * 接收文件的回调实现：将收到的数据写入文件、上报进度，
 * 并在传输完成或出错时把结果交给 [resultHandler]。
 */
class FileReceiveCallback(
  private val storageRef: Ref.ObjectRef<FileStorage?>,
  private val streamRef: Ref.ObjectRef<BufferedOutputStream?>,
  private val progressCallback: ((TransferProgress) -> Unit)?,
  private val bytesReceived: Ref.LongRef,
  private val fileName: String,
  private val startTime: Long,
  private val fileRef: Ref.ObjectRef<File?>,
  private val resultHandler: CompletableDeferred<TransferResult>,
) : TransferCallback {
  override fun onDataReceived(data: ByteArray) {
    try {
      // Appends the chunk through FileStorage, which turns any write error into StorageException;
      // the catch below logs it and rethrows it to the caller.
      storageRef.element!!.writeData(streamRef.element!!, data)

      // 更新进度并通知回调
      progressCallback?.let { callback ->
        bytesReceived.element += data.size
        // bytesReceived was advanced just above, and only when a progress callback exists, so
        // without one the running total stays unchanged.
        val progress =
          TransferProgress(
            fileName = fileName,
            bytesReceived = bytesReceived.element,
            startTimeMs = startTime,
            lastUpdateMs = System.currentTimeMillis(),
          )

        // 每接收 1MB 数据记录一次进度日志
        if (bytesReceived.element % (1024 * 1024) < data.size) {
          // Reached when the total crosses a 1 MiB boundary, because the remainder is then smaller
          // than the chunk. With 8192-byte chunks, a total of 1048576 gives 0 < 8192 and logs,
          // while 1056768 gives 8192, which is not less, and stays silent.
          AilyLog.d("WifiTransferManager", "Transfer progress: $fileName - ${bytesReceived.element / 1024}KB received, rate: ${progress.transferRateBytesPerSec / 1024.0}KB/s")
        }

        // 在主线程上执行进度回调
        WifiTransferManager.mainHandler.post {
          // reportProgress catches exceptions from the listener, so a failing callback cannot
          // throw out of the main-thread message.
          reportProgress(callback, progress)
        }
      }
    } catch (e: StorageException) {
      AilyLog.e("WifiTransferManager", "Failed to write data to file", e)
      throw e
    }
  }

  override fun onTransferComplete() {
    AilyLog.i("WifiTransferManager", "Transfer complete callback received for: $fileName")
    
    // Closing flushes the buffered bytes first, so the length read below covers the whole written
    // file.
    try {
      // 关闭输出流，确保所有数据都已写入磁盘
      storageRef.element!!.closeOutputStream(
        streamRef.element!!,
      )
      AilyLog.d("WifiTransferManager", "Output stream closed successfully")

      // 收集传输结果
      val transferTime = System.currentTimeMillis() - startTime
      val fileSize = fileRef.element!!.length()
      val result = TransferResult.Success(
        filePath = fileRef.element!!.absolutePath,
        fileSizeBytes = fileSize,
        durationMs = transferTime,
      )
      
      AilyLog.i("WifiTransferManager", "Transfer completed successfully: ${fileRef.element!!.absolutePath}, $fileSize bytes, ${transferTime}ms")
      
      // 通知上层
      resultHandler.complete(result)
    } catch (e: Exception) {
      // Errors already in the WifiTransferException family pass through unchanged; anything else
      // is reported as a FileWriteException for this file's path.
      AilyLog.e("WifiTransferManager", "Error in onTransferComplete", e)
      // 收集传输结果（传输错误）
      val error = if (e is WifiTransferException) {
        e
      } else {
        StorageException.FileWriteException(
          filePath = fileRef.element!!.absolutePath,
          cause = e
        )
      }
      val result = TransferResult.Failure(
        fileName = fileName,
        exception = error
      )
      resultHandler.complete(result)
    }
  }

  override fun onTransferError(error: Exception) {
    AilyLog.e("WifiTransferManager", "Transfer error callback received for: $fileName", error)
    
    // 关闭输出流
    try {
      // Closing and deleting sit in separate try blocks, so a failed close still lets the partial
      // file be deleted, and neither failure stops the Failure result from being delivered.
      storageRef.element!!.closeOutputStream(
        streamRef.element!!,
      )
      AilyLog.d("WifiTransferManager", "Output stream closed after error")
    } catch (e: Exception) {
      AilyLog.e("WifiTransferManager", "Error closing output stream after transfer error", e)
    }

    // 删除部分写入的文件
    try {
      storageRef.element!!.deletePartialFile(fileRef.element!!)
      AilyLog.d("WifiTransferManager", "Deleted partial file after error: ${fileRef.element!!.absolutePath}")
    } catch (e: Exception) {
      AilyLog.e("WifiTransferManager", "Error deleting partial file after transfer error", e)
    }

    // 收集传输结果（传输错误）
    val transferException = if (error is WifiTransferException) {
      error
    } else {
      TransferException.DataReceiveException(error)
    }
    val result = TransferResult.Failure(
      fileName = fileName,
      exception = transferException
    )

    // 通知上层
    resultHandler.complete(result)
  }

  companion object {
    /**
     * Shields the main thread from the listener: any exception the callback throws is logged and
     * dropped.
     */
    private fun reportProgress(callback: (TransferProgress) -> Unit, progress: TransferProgress) {
      try {
        callback(progress)
      } catch (e: Exception) {
        AilyLog.e("WifiTransferManager", "Error in progress callback", e)
      }
    }
  }
}
