/*
 * Runs the same check, encode and write sequence as BooleanCommandSender, but send returns
 * nothing. A failed check or write is only logged and passed on through the manager's
 * postTransferEnded, so callers learn of it only through that transfer-end signal.
 */
package app.wifi

import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.exception.TransferException
import com.daltabex.wifitransfer.model.WifiCommand

/**
 * 命令发送协程。
 *
 * @property connection 当前连接。
 * @property command 待发送命令。
 */
internal class CommandSender(
  private val connection: WifiFileTransferManager,
  private val command: WifiCommand,
) {
  suspend fun send() {
    try {
      val socket = connection.socket
      // Thrown here so that the TransferException branch below handles an unusable socket without
      // the CommandSendException wrapping.
      if (socket == null || socket.isClosed || !socket.isConnected) {
        throw TransferException.TransferNotInitializedException()
      }
      val data = command.toWifiFormat()

      val outputStream = socket.getOutputStream()
      outputStream.write(data)
      outputStream.flush()
      AilyLog.d("WifiTransferManager", "Command sent: ${WifiFileTransferManager.toHexString(data)}")
    } catch (e: TransferException) {
      AilyLog.e("WifiTransferManager", "Transfer exception sending command", e)
      // 连接错误，触发 TransferEnd
      connection.postTransferEnded()
    } catch (e: Exception) {
      AilyLog.e("WifiTransferManager", "Failed to send command", TransferException.CommandSendException(command, e)) // 将异常包装为 CommandSendException
      // 连接错误，触发 TransferEnd
      connection.postTransferEnded()
    }
  }
}
