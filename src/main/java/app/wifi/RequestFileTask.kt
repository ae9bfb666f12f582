package app.wifi

import com.daltabex.wifitransfer.WifiTransferManager

/**
 * 调用当前文件传输管理器的 requestFile 并返回 true 的 lambda。
 *
 * @property fileName 传给 requestFile 的参数。
 */
class RequestFileTask(
  private val fileName: String,
) {
  suspend fun run(): Boolean {
    // When no manager is set, the call is skipped but true is still returned.
    WifiTransferManager.fileTransferManager?.requestFile(fileName)
    return true
  }
}
