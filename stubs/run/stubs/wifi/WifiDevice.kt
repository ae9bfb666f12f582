// Stand-in for the recorder's Wi-Fi side (a device is not rebuilt), for runs and tests: a small TCP
// server on this machine speaking the protocol WifiTransferManager speaks, and the recorder's access
// point on Robolectric's ConnectivityManager. File data goes out on the file port; commands come in
// on the command port as space-separated hex text (04 LEN name = send file, 05 LEN name = delete,
// 0A 01 = switch to Wi-Fi mode, F3 00 = close Wi-Fi), and status goes back there: "04 02" after a
// file was sent, "34 30" for a file it doesn't hold.
package stubs.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiNetworkSpecifier
import com.daltabex.wifitransfer.WifiTransferConfig
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class WifiDevice(
  val ssid: String = "Recorder-AP",
  val password: String = "recorder-pass",
  filePort: Int = 0,
  commandPort: Int = 0,
) : Closeable {
  /** The files the device holds, by name. */
  val files = ConcurrentHashMap<String, ByteArray>()
  /** Bytes of a file already sent over BLE: a request for that file sends only the rest. */
  val sentOverBle = ConcurrentHashMap<String, Int>()
  /** Each command received, as its bytes. */
  val commands = CopyOnWriteArrayList<ByteArray>()
  @Volatile var wifiMode = false
  @Volatile var wifiOn = true

  val host: String = InetAddress.getLoopbackAddress().hostAddress!!
  private val fileServer = ServerSocket(filePort, 4, InetAddress.getLoopbackAddress())
  private val commandServer = ServerSocket(commandPort, 4, InetAddress.getLoopbackAddress())
  val filePort: Int get() = fileServer.localPort
  val commandPort: Int get() = commandServer.localPort
  @Volatile private var fileClient: Socket? = null
  @Volatile private var commandClient: Socket? = null
  @Volatile private var open = true

  init {
    thread(isDaemon = true, name = "WifiDevice-file") {
      while (open) fileClient = runCatching { fileServer.accept() }.getOrNull()?.also { accepted(it, fileClient) }
    }
    thread(isDaemon = true, name = "WifiDevice-command") {
      while (open) {
        val socket = runCatching { commandServer.accept() }.getOrNull() ?: continue
        accepted(socket, commandClient)
        commandClient = socket
        thread(isDaemon = true, name = "WifiDevice-commands") { readCommands(socket) }
      }
    }
  }

  /** The app's settings pointing at this device. */
  fun config() = WifiTransferConfig(socketHost = host, fileDataPort = filePort, commandPort = commandPort)

  /**
   * Makes this access point available to network requests on [context]'s ConnectivityManager, as a
   * phone in range sees it: each new request is answered by the system's own matching (SSID and
   * security type), while the device's Wi-Fi is on.
   */
  fun offerNetwork(context: Context) {
    val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    val network = ShadowNetwork.newInstance(NETWORK_ID)
    val capabilities = NetworkCapabilities.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build())
      .build()
    val answered = HashSet<Any>()
    thread(isDaemon = true, name = "WifiDevice-ap") {
      while (open) {
        runCatching {
          val requests = connectivity.networkCallbacks.toList()
          if (wifiOn && !answered.containsAll(requests)) {
            answered.addAll(requests)
            connectivity.setNetworkCapabilities(network, capabilities)
          }
        }
        Thread.sleep(20)
      }
    }
  }

  private fun accepted(socket: Socket, previous: Socket?) {
    previous?.close()
    if (!wifiOn) socket.close()
  }

  private fun readCommands(socket: Socket) {
    val frame = ByteArrayOutputStream()
    val digits = StringBuilder()
    runCatching {
      val input = socket.getInputStream()
      while (true) {
        val c = input.read()
        if (c < 0) break
        if (c == ' '.code) continue
        digits.append(c.toChar())
        if (digits.length < 2) continue
        frame.write(digits.toString().toInt(16))
        digits.clear()
        val bytes = frame.toByteArray()
        val code = bytes[0].toInt() and 0xFF
        val complete = if (code == 0x04 || code == 0x05) bytes.size >= 2 && bytes.size == 2 + (bytes[1].toInt() and 0xFF) else bytes.size == 2
        if (complete) {
          frame.reset()
          commands += bytes
          handle(code, bytes, socket)
        }
      }
    }
  }

  private fun handle(code: Int, bytes: ByteArray, socket: Socket) {
    val name = String(bytes, 2.coerceAtMost(bytes.size), (bytes.size - 2).coerceAtLeast(0), Charsets.UTF_8)
    when (code) {
      0x04 -> {
        val data = files[name]
        if (data == null) {
          status(socket, "34 30")
        } else {
          val offset = sentOverBle.remove(name) ?: 0
          fileClient?.getOutputStream()?.apply { write(data, offset, data.size - offset); flush() }
          // The device reports the end once the data has gone out, in a write of its own.
          Thread.sleep(300)
          status(socket, "04 02")
        }
      }
      0x05 -> files.remove(name)
      0x0A -> wifiMode = bytes[1].toInt() == 0x01
      0xF3 -> {
        wifiOn = bytes[1].toInt() != 0
        if (!wifiOn) dropClients()
      }
    }
  }

  private fun status(socket: Socket, hex: String) {
    socket.getOutputStream().apply { write(hex.toByteArray(Charsets.US_ASCII)); flush() }
  }

  private fun dropClients() {
    fileClient?.close()
    commandClient?.close()
  }

  override fun close() {
    open = false
    dropClients()
    fileServer.close()
    commandServer.close()
  }

  companion object {
    private const val NETWORK_ID = 4242

    /** Starts a device holding [files] on free ports of this machine, its access point offered on [context]. */
    @JvmStatic
    fun start(context: Context, files: Map<String, ByteArray>): WifiDevice =
      WifiDevice().also {
        it.files.putAll(files)
        it.offerNetwork(context)
      }
  }
}
