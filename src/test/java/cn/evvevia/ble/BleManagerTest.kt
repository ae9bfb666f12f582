/*
 * Drives BleManager against a StandInRecorder over Robolectric, covering scanning, connecting,
 * link loss, replies matched to commands, chunked uploads and parsed notifications. Each test gets
 * its own recorder and manager. A collector started in init records every device notification
 * until @After cancels it. Suspending manager calls run on Dispatchers.IO through await, while the
 * test thread calls DartSide.pumpUntil until they finish. The notification checks below rely on
 * the collector having started before any test code runs.
 */
package cn.evvevia.ble

import android.Manifest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.DartSide
import stubs.recorder.StandInRecorder

/** BleManager against the stand-in recorder, as RecorderBleController drives it. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * Field initialisers run in order, so the recorder is installed before the manager is built in
   * init.
   */
  private val recorder = StandInRecorder().install()
  private val manager: BleManager
  /**
   * Written from the collector's IO thread and read from the test thread, so a copy-on-write list
   * is used instead of a plain one.
   */
  private val notifications = CopyOnWriteArrayList<BleNotification>()
  private val collector: Job

  init {
    shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    manager = BleManager(context)
    // UNDISPATCHED runs the collector on the calling thread up to its first suspension, so
    // collection has already begun when init returns and notifications from the first connect are
    // captured.
    collector = GlobalScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { manager.deviceNotifications.collect { notifications += it } }
  }

  @After
  fun stop() = collector.cancel()

  /**
   * Runs block on an IO coroutine. check throws IllegalStateException("no result") when pumpUntil
   * returns false within 20 s. runBlocking then returns the value or rethrows whatever block
   * threw; the timeout test at the end catches that rethrown exception.
   */
  private fun <T> await(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    check(DartSide.pumpUntil(20_000) { job.isCompleted }) { "no result" }
    return runBlocking { job.await() }
  }

  private fun connect() {
    assertTrue(await { manager.connectByMacAddress(recorder.address) })
    assertEquals(BleConnectionState.CONNECTED, manager.connectionState.value)
  }

  /**
   * Lets expected replies be written as ints, so 0xE1 (225) becomes the byte -31 and compares
   * equal to a reply's toList().
   */
  private fun bytes(vararg values: Int) = values.map { it.toByte() }

  @Test
  fun scanYieldsTheRecorderWithTheIdentityItAdvertises() {
    val found = await { manager.scanDevices().first() }
    // Compares all four scan fields as one list, so a mismatch shows every field at once.
    assertEquals(listOf(recorder.address, "dN000001", "SN20240000000001", "AR-1"), listOf(found.macAddress, found.clientId, found.sn, found.deviceType))

    // Another identity layout: the manufacturer ids come from the first two bytes of clientId and deviceType.
    recorder.clientId = "xy12"
    recorder.serialNumber = "S1"
    recorder.deviceType = "zw9"
    // The new config is set after the recorder changes what it advertises, and the next scan must
    // pick up both.
    manager.setScanDeviceIdentityConfig("xy..", "..", "zw.")
    val other = await { manager.scanDevices().first() }
    assertEquals(listOf("xy12", "S1", "zw9"), listOf(other.clientId, other.sn, other.deviceType))
  }

  @Test
  fun connectionStateFollowsConnectDisconnectAndLinkLoss() {
    val device = await { manager.scanDevices().first() }
    assertTrue(await { manager.connect(device) })
    assertEquals(BleConnectionState.CONNECTED, manager.connectionState.value)
    manager.disconnect()
    assertEquals(BleConnectionState.DISCONNECTED, manager.connectionState.value)
    // Waits for the recorder's side of the link to clear before the next connect. The result is
    // not checked.
    DartSide.pumpUntil(5_000) { recorder.gatt == null }

    connect()
    // The link is lost from the recorder's end, not through disconnect(). The state must still
    // fall to DISCONNECTED, and the connect that follows shows the manager can connect again.
    recorder.dropLink()
    assertTrue(DartSide.pumpUntil(5_000) { manager.connectionState.value == BleConnectionState.DISCONNECTED })
    connect()
  }

  @Test
  fun commandsGetTheRecordersRepliesMatchedByCodeOrTimeOut() {
    recorder.addRecording("A.opus", ByteArray(10), 3)
    connect()
    // Two commands in flight at once each get their own reply.
    val (battery, version) = await {
      // Both commands are launched before either is awaited, so two are outstanding together. Each
      // reply must reach the caller whose command code it starts with, such as 0xE1 for battery.
      val a = GlobalScope.async { manager.queryBattery() }
      val b = GlobalScope.async { manager.queryVersion() }
      a.await() to b.await()
    }
    assertEquals(bytes(0xE1, 80), battery.toList())
    // The version reply's first byte is the command code, and the rest is the version text.
    assertEquals("v1.2.3", String(version, 1, version.size - 1))
    // The whole file-list reply is compared byte for byte, including its leading 0x03 code.
    assertEquals(bytes(0x03, 1, 0, 0, 3, 6) + "A.opus".toByteArray().toList() + bytes(0, 0, 0, 10), await { manager.getFileList() }.toList())
    assertEquals(bytes(0x0D, 0x11, 1), await { manager.setRecordingMode(0x11) }.toList())
    assertEquals(bytes(0x0E, 1, 0x11), await { manager.queryRecordingMode() }.toList())
    val started = await { manager.startRecording(0) }
    // The reply to startRecording has three leading bytes before the new file's name.
    assertEquals("REC0001.opus", String(started, 3, started.size - 3))
    assertEquals(bytes(0x02, 2, 1), await { manager.pauseRecording() }.toList())
    assertEquals(bytes(0x02, 0, 1), await { manager.stopRecording() }.toList())
    assertTrue(await { manager.bindDevice() })
    assertEquals(bytes(0x46, 1, 2), await { manager.setLanguage(1, 2) }.toList())
    assertEquals(bytes(0x05, 1), await { manager.deleteFile("A.opus") }.toList())
    // syncTime gives back nothing to await, so the test polls the recorder's clock until it holds
    // the sent seconds.
    manager.syncTime(1_700_000_000L)
    assertTrue(DartSide.pumpUntil(2_000) { recorder.clockSeconds == 1_700_000_000L })

    // A reply counts until the command's own timeout, past 10 s too (a binding the user confirms late).
    recorder.on(0x0B) { recorder.main.postDelayed({ recorder.reply(0x0B, 1, 1) }, 11_000) }
    // The reply is posted 11 s after the command. With a 15 s timeout passed to sendCommand, it
    // still counts as the reply.
    assertEquals(bytes(0x0B, 1, 1), await { manager.sendCommand(byteArrayOf(0x0B, 1), 15_000L) }.toList())

    // Replaces the 0xE1 handler with one that never replies. queryBattery then reaches its own
    // timeout, and await rethrows BleException.Timeout.
    recorder.on(0xE1) { } // the recorder stays silent
    val error = runCatching { await { manager.queryBattery() } }.exceptionOrNull()
    assertTrue("$error", error is BleException.Timeout)
  }

  @Test
  fun fileUploadArrivesInChunksOnTheAudioCharacteristic() {
    val audio = ByteArray(5_000) { (it * 7).toByte() }
    recorder.addRecording("B.opus", audio, 2)
    connect()
    // Subscribes to commandResponses before uploadFile is called, so the later 0x04,2 response
    // cannot be missed.
    val done = GlobalScope.async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
      manager.commandResponses.first { it.rawData.toList() == bytes(0x04, 2) }
    }
    val chunks = CopyOnWriteArrayList<ByteArray>()
    val collecting = GlobalScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { manager.audioFileData.collect { chunks += it } }
    // The direct reply to uploadFile is 0x04,1. The 0x04,2 response waited on above arrives
    // separately, after the data.
    assertEquals(bytes(0x04, 1), await { manager.uploadFile("B.opus") }.toList())
    assertTrue(DartSide.pumpUntil(5_000) { done.isCompleted })
    collecting.cancel()
    assertTrue(chunks.size > 1)
    // More than one chunk must arrive, and the chunks joined in arrival order must equal all 5,000
    // bytes.
    assertArrayEquals(audio, chunks.reduce { a, b -> a + b })
  }

  @Test
  fun notificationsArriveParsed() {
    connect()
    recorder.battery = 42
    recorder.charging = true
    await { manager.controlWifi(true) }
    await { manager.startRecording(0) }
    await { manager.appTagMark() }
    recorder.switchWorkMode(3)
    recorder.reply(0xFF, 1, 2, 3) // a tag report cut short
    // The cut-short report is sent last, so once the newest notification is RawData the earlier
    // ones are taken to have arrived.
    assertTrue(DartSide.pumpUntil(5_000) { notifications.lastOrNull() is BleNotification.RawData })
    assertEquals(BleNotification.BatteryChanged(42), notifications.filterIsInstance<BleNotification.BatteryChanged>().single())
    assertEquals(BleNotification.ChargingStateChanged(true), notifications.filterIsInstance<BleNotification.ChargingStateChanged>().single())
    assertEquals(BleNotification.WifiStatusReport(true, null, "Recorder-AP"), notifications.filterIsInstance<BleNotification.WifiStatusReport>().single())
    assertEquals(BleNotification.RecordingStateChanged(RecordingState.RECORDING, 0, "REC0001.opus"), notifications.filterIsInstance<BleNotification.RecordingStateChanged>().single())
    // Exactly one TagReport is present, the one from appTagMark. The cut-short 0xFF report does
    // not make a second one.
    assertEquals("", notifications.filterIsInstance<BleNotification.TagReport>().single().type)
    assertEquals(BleNotification.WorkModeChanged(3), notifications.filterIsInstance<BleNotification.WorkModeChanged>().single())
    // The cut-short report arrives unparsed, as RawData carrying its exact bytes.
    assertEquals(BleNotification.RawData(bytes(0xFF, 1, 2, 3).toByteArray()), notifications.last())
  }
}
