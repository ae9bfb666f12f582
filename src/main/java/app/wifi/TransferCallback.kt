/*
 * Callbacks through which a receive thread passes file data, then completion or an error.
 */
package app.wifi

/**
 * 流式接收回调：接收线程把文件数据、完成与出错交给它
 * (WifiFileTransferManager.setStreamCallback)。
 */
interface TransferCallback {
  fun onDataReceived(data: ByteArray)

  fun onTransferComplete()

  fun onTransferError(error: Exception)
}
