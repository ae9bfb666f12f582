/*
 * Writes one command to the manager's socket and turns the outcome into a Boolean. It returns true
 * after the encoded bytes are written and flushed, and false after any failure. Each failure is
 * also logged and makes the manager post a transfer end.
 */
package app.wifi

import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.exception.TransferException
import com.daltabex.wifitransfer.model.WifiCommand

/**
 * 带返回值的命令发送协程。
 *
 * @property connection 当前连接。
 * @property command 待发送命令。
 */
internal class BooleanCommandSender(
  private val connection: WifiFileTransferManager,
  private val command: WifiCommand,
) {
  /**
   * 发送命令，成功返回 true，失败返回 false。
   */
  suspend fun send(): Boolean =
    try {
      val socket = connection.socket
      // A missing, closed or unconnected socket becomes TransferNotInitializedException, so it
      // takes the same false path as a failed write.
      if (socket == null || socket.isClosed || !socket.isConnected) {
        throw TransferException.TransferNotInitializedException()
      }
      val data = command.toWifiFormat()

      val outputStream = socket.getOutputStream()
      outputStream.write(data)
      outputStream.flush()
      AilyLog.d("WifiTransferManager", "Command sent: ${WifiFileTransferManager.toHexString(data)}")
      true // 成功
    } catch (e: TransferException) {
      AilyLog.e("WifiTransferManager", "Transfer exception sending command", e)
      // 连接错误，触发 TransferEnd
      connection.postTransferEnded()
      false
    } catch (e: Exception) {
      AilyLog.e("WifiTransferManager", "Failed to send command", TransferException.CommandSendException(command, e)) // 将异常包装为 CommandSendException
      // 连接错误，触发 TransferEnd
      connection.postTransferEnded()
      false
    }
}
