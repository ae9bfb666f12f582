/*
 * Tests the wifi transfer rules: FileStorage's naming of output files in filesDir, the text form
 * of WifiCommand, and how WifiFileTransferManager ends a transfer on signals from the device. The
 * last test links two loopback sockets, so bytes the test writes as the device reach the stream
 * the manager reads.
 */
package app.wifi

import com.daltabex.wifitransfer.exception.StorageException
import com.daltabex.wifitransfer.exception.TransferException
import com.daltabex.wifitransfer.model.WifiCommand
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import run.DartSide

@RunWith(RobolectricTestRunner::class)
class WifiTransferRulesTest {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun fileStorageRenamesClashesAndKeepsNamesInsideTheFolder() {
    val storage = FileStorage(context)
    File(context.filesDir, "a.txt").writeText("kept")
    File(context.filesDir, "a(1).txt").writeText("kept")

    // a.txt and a(1).txt already exist, so the next free name a(2).txt in filesDir is returned.
    assertEquals(File(context.filesDir, "a(2).txt"), storage.prepareOutputFile("a.txt", null))
    // Names that climb out through .. and a blank name must be refused.
    for (name in listOf("../escape.txt", "sub/../../escape.txt", " ")) {
      assertThrows(StorageException.InvalidFileNameException::class.java) { storage.prepareOutputFile(name, null) }
    }
  }

  @Test
  fun commandsAreSpaceSeparatedHexText() {
    // Each byte is written as two upper-case hex digits with single spaces. The last five are the
    // ASCII codes of a.txt, and the 05 before them matches its length.
    assertEquals("04 05 61 2E 74 78 74", String(WifiCommand.requestFile("a.txt").toWifiFormat()))
    assertEquals("F3 00", String(WifiCommand.closeWifi().toWifiFormat()))
    assertEquals("0A 01", String(WifiCommand.switchToWifiMode().toWifiFormat()))
  }

  @Test
  fun deviceSignalsEndTheTransferInTextAndRawForm() {
    // Port 0 takes any free port, and a backlog of 1 is enough for the one connection.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val app = Socket(server.inetAddress, server.localPort)
    // Bytes written here are what the manager reads from app.
    val device = server.accept().getOutputStream()
    // A thread-safe list, because the test reads it while the callback appends.
    val events = CopyOnWriteArrayList<Any>()
    val transfers = WifiFileTransferManager()
    transfers.setStreamCallback(object : TransferCallback {
      override fun onDataReceived(data: ByteArray) {}

      override fun onTransferComplete() {
        events += "complete"
      }

      override fun onTransferError(error: Exception) {
        events += error
      }
    })
    transfers.startCommandReceiver(app)

    // Each round starts a transfer and writes one signal. The first two signals must end it as
    // complete, the last two as DeviceTransferFailedException.
    listOf("04 02", "42", "40", "34 30").forEachIndexed { i, signal ->
      transfers.startTransfer("a.opus", 0)
      device.write(signal.toByteArray())
      // Waits for this round's event before the next round, so events stay in signal order.
      assertTrue(DartSide.pumpUntil(5_000) { events.size > i })
    }
    assertEquals(listOf("complete", "complete"), events.take(2))
    assertTrue(events.drop(2).all { it is TransferException.DeviceTransferFailedException })
    transfers.stopCommandReceiver()
    app.close()
    server.close()
  }
}
