/*
 * Tests the process-wide WifiTransferManager, and its Java-facing WifiTransferManagerCompat,
 * against a WifiDevice started per test with one 200,000-byte recording. It covers joining the
 * access point, opening sockets, join and socket timeouts, releasing network requests, file
 * transfer, resume and cancel, and device commands. tearDown releases the manager and closes the
 * device, so no connection or state carries into the next test. connect chains a successful join
 * into connectSockets. launch runs suspending calls on IO, and finish pumps until they complete,
 * rethrowing any failure.
 */
package com.daltabex.wifitransfer

import com.daltabex.wifitransfer.exception.ConnectionException
import com.daltabex.wifitransfer.exception.TransferException
import com.daltabex.wifitransfer.exception.WifiTransferException
import com.daltabex.wifitransfer.listener.FileTransferCallback
import com.daltabex.wifitransfer.model.ConnectionState
import com.daltabex.wifitransfer.model.TransferProgress
import com.daltabex.wifitransfer.model.TransferResult
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.net.ConnectivityManager
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import run.DartSide
import stubs.wifi.WifiDevice

@RunWith(RobolectricTestRunner::class)
class WifiTransferManagerTest {
  private val context = RuntimeEnvironment.getApplication()
  private val audio = ByteArray(200_000) { (it * 31 / 7).toByte() }
  private val device = WifiDevice.start(context, mapOf("rec1.opus" to audio))

  @After
  fun tearDown() {
    WifiTransferManager.release()
    device.close()
  }

  /** Joins and connects the way BleWifiTransferSession does; returns what the callbacks reported. */
  private fun connect(ssid: String = device.ssid, host: String = device.host): Any? {
    // initialize comes before any connect or transfer call.
    WifiTransferManager.initialize(context, device.config())
    // Ends as true on success, as the Exception on failure, or as the string "timeout" when the
    // join times out.
    var outcome: Any? = null
    WifiTransferManager.connectWifi(
      ssid,
      device.password,
      { WifiTransferManager.connectSockets(host, { outcome = true }, { outcome = it }) },
      { outcome = it },
      { outcome = "timeout" },
    )
    DartSide.pumpUntil(10_000) { outcome != null }
    // Stays null if no callback fires within 10 s.
    return outcome
  }

  private fun <T> finish(call: Deferred<T>): T {
    assertTrue(DartSide.pumpUntil(10_000) { call.isCompleted })
    return runBlocking { call.await() }
  }

  private fun <T> launch(block: suspend () -> T) = CoroutineScope(Dispatchers.IO).async { block() }

  @Test
  fun connectJoinsTheAccessPointAndOpensBothSockets() {
    assertEquals(true, connect())
    assertEquals(ConnectionState.FullyConnected(device.ssid), WifiTransferManager.connectionState)
  }

  @Test
  fun connectReportsAClosedPortAndAJoinTimeout() {
    // A device closed at once gives a host and port where nothing listens.
    val closed = WifiDevice().apply { close() }
    WifiTransferManager.initialize(context, closed.config())
    var failure: Exception? = null
    WifiTransferManager.connectSockets(closed.host, { }, { failure = it })
    DartSide.pumpUntil(10_000) { failure != null }
    assertTrue(failure is ConnectionException.SocketConnectionFailedException)

    var timedOut = false
    // This access point never appears, so only the join timeout can end this attempt.
    WifiTransferManager.connectWifi("Other-AP", device.password, { }, { }, { timedOut = true })
    DartSide.pump(200)
    assertFalse(timedOut)
    // Advances the main looper by 30 s of virtual time, which fires the pending join timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    assertTrue(timedOut)
  }

  @Test
  fun aTimeoutDuringThePauseBetweenTheConnectsClosesTheFirstSocket() {
    // A listener that never accepts during the connect; its backlog of 1 lets the file-data socket
    // connect.
    val first = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 5_000 }
    // Points the file-data port at that listener and cuts the connect timeout to 100 ms.
    WifiTransferManager.initialize(context, device.config().copy(fileDataPort = first.localPort, connectionTimeoutMs = 100))
    var failure: Exception? = null
    WifiTransferManager.connectSockets(device.host, { }, { failure = it })
    DartSide.pumpUntil(10_000) { failure != null }
    assertTrue(failure is ConnectionException.SocketConnectionTimeoutException)
    // Reading the accepted connection gives -1, so the manager closed the file-data socket after
    // the timeout. soTimeout keeps the read from hanging.
    assertEquals(-1, first.accept().apply { soTimeout = 5_000 }.getInputStream().read())
    first.close()
  }

  @Test
  fun aJoinLeavesNoRequestOrTimeoutBehind() {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    WifiTransferManager.initialize(context, device.config())
    // A join given up before the network came: its timeout must not end the next join.
    var staleTimeout = false
    // The join is abandoned by disconnect before any network comes. Its timeout must not fire
    // later and end the next join.
    WifiTransferManager.connectWifi("Other-AP", device.password, { }, { }, { staleTimeout = true })
    DartSide.pump(200)
    WifiTransferManager.disconnect()
    var joined = false
    WifiTransferManager.connectWifi(device.ssid, device.password, { joined = true }, { }, { })
    DartSide.pumpUntil(10_000) { joined }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    assertFalse(staleTimeout)
    // After 30 s of virtual time, the second join still holds WifiConnected.
    assertEquals(ConnectionState.WifiConnected(device.ssid), WifiTransferManager.connectionState)

    // The joined network is lost: its request is still released.
    val network = connectivity.boundNetworkForProcess!!
    // Delivers onLost for the bound network to each registered callback.
    shadowOf(connectivity).networkCallbacks.toList().forEach { it.onLost(network) }
    WifiTransferManager.disconnect()
    // No network callback stays registered once disconnect has run after the loss.
    assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
  }

  @Test
  fun requestFileToPathStoresTheFileOrFails() {
    connect()
    val progress = mutableListOf<TransferProgress>()
    val result = finish(launch { WifiTransferManager.requestFileToPath(context, "rec1.opus", null) { progress += it } })

    result as TransferResult.Success
    // Stored under filesDir with the device's file name.
    assertEquals(File(context.filesDir, "rec1.opus").path, result.filePath)
    assertEquals(audio.size.toLong(), result.fileSizeBytes)
    assertArrayEquals(audio, File(result.filePath).readBytes())
    // The last progress report covers every byte.
    assertEquals(audio.size.toLong(), progress.last().bytesReceived)

    val missing = finish(launch { WifiTransferManager.requestFileToPath(context, "none.opus") })
    assertTrue((missing as TransferResult.Failure).exception is TransferException.DeviceTransferFailedException)
    // A failed request leaves no partial file behind.
    assertFalse(File(context.filesDir, "none.opus").exists())
  }

  @Test
  fun resumeFinishesAFileBegunOverBle() {
    connect()
    // The device is told that the first 70,000 bytes already went over BLE. Resume is given those
    // bytes, and the result must be the whole file.
    device.sentOverBle["rec1.opus"] = 70_000
    val result = finish(launch {
      WifiTransferManager.resumeCurrentBleFileToPath(context, "rec1.opus", audio.copyOf(70_000))
    }) as TransferResult.Success

    assertArrayEquals(audio, File(result.filePath).readBytes())
  }

  @Test
  fun commandsReachTheDevice() {
    device.files["old.opus"] = ByteArray(10)
    connect()
    WifiTransferManager.deleteFile("old.opus")
    assertTrue(DartSide.pumpUntil(5_000) { !device.files.containsKey("old.opus") })
    // The device records each command's raw bytes, and they are compared here as space-separated
    // upper-case hex.
    assertEquals("05 08 6F 6C 64 2E 6F 70 75 73", device.commands[0].joinToString(" ") { "%02X".format(it) })
    assertTrue(finish(launch { WifiTransferManager.switchToWifiModeAndWait() }))
    assertTrue(DartSide.pumpUntil(5_000) { device.wifiMode })

    assertTrue(finish(launch { WifiTransferManager.closeDeviceWifiAndWait() }))
    assertTrue(DartSide.pumpUntil(5_000) { !device.wifiOn })
  }

  @Test
  fun cancelTransferEndsTheTransferAndDisconnectClosesAll() {
    connect()
    val call = launch {
      // Cancelling from inside the first progress report stops the transfer while it is under way.
      WifiTransferManager.requestFileToPath(context, "rec1.opus", null) { WifiTransferManager.cancelTransfer() }
    }
    val result = finish(call) as TransferResult.Failure
    assertTrue(result.exception is TransferException.TransferCancelledException)
    assertFalse(File(context.filesDir, "rec1.opus").exists())

    WifiTransferManager.disconnect()
    // After disconnect, the state is Disconnected with no network name.
    assertEquals(ConnectionState.Disconnected(null), WifiTransferManager.connectionState)
    val afterwards = finish(launch { WifiTransferManager.requestFileToPath(context, "rec1.opus") })
    // After disconnect, a request fails as not initialised instead of trying the old sockets.
    assertTrue((afterwards as TransferResult.Failure).exception is TransferException.TransferNotInitializedException)
  }

  @Test
  fun compatDeliversResultsToJavaCallbacks() {
    WifiTransferManagerCompat.initialize(context, device.config())
    var connected = false
    WifiTransferManagerCompat.connect(device.ssid, device.password, { connected = true }, { }, { })
    DartSide.pumpUntil(10_000) { connected }
    // Compat's connect both joins and opens the sockets, reaching FullyConnected.
    assertEquals(ConnectionState.FullyConnected(device.ssid), WifiTransferManagerCompat.getConnectionState())

    var stored: Pair<String, Long>? = null
    var failed: WifiTransferException? = null
    val callback = object : FileTransferCallback {
      override fun onSuccess(fileName: String, bytesTransferred: Long, durationMillis: Long) {
        stored = fileName to bytesTransferred
      }

      override fun onFailure(fileName: String?, error: WifiTransferException) {
        failed = error
      }
    }
    WifiTransferManagerCompat.requestFileToPath(context, "rec1.opus", callback = callback)
    DartSide.pumpUntil(10_000) { stored != null }
    // The second request starts only after the first has reported success, so the two never
    // overlap.
    WifiTransferManagerCompat.requestFileToPath(context, "none.opus", callback = callback)
    DartSide.pumpUntil(10_000) { failed != null }
    assertEquals(File(context.filesDir, "rec1.opus").path to audio.size.toLong(), stored)
    // The file name and byte count come through onSuccess, and the unknown file's error comes
    // through onFailure.
    assertTrue(failed is TransferException.DeviceTransferFailedException)
  }
}
