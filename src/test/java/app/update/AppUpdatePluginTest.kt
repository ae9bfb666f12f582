/*
 * Drives the update plugin over its method channel and three event channels against an
 * McuMgrDevice set up with install(0, running, "1.0.0"). init registers the plugin before any test
 * runs. tearDown unregisters it and switches the device off, so each test starts with no update
 * manager. Arguments and replies are protobuf bytes handled with the generated ADAPTERs, and
 * errors are compared by code through code(). Tests cover one manager per address, argument
 * errors, a paused and resumed upload, cancelling, listing images with transport logs, and that
 * logging while exporting loses no entry.
 */
package app.update

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.util.Log
import app.dfu.DfuLogger
import app.update.errors.LogStreamHandler
import flutter.mcu.proto.LogEntry
import flutter.mcu.proto.LogEvent
import flutter.mcu.proto.ProtoConfiguration
import flutter.mcu.proto.ProtoImage
import flutter.mcu.proto.ProtoListImagesResponse
import flutter.mcu.proto.ProtoProgressUpdateStreamArg
import flutter.mcu.proto.ProtoReadLogCallArguments
import flutter.mcu.proto.ProtoReadMessagesResponse
import flutter.mcu.proto.ProtoUpdateCallArgument
import flutter.mcu.proto.ProtoUpdateStateChanges.FirmwareUpgradeState.CONFIRM
import flutter.mcu.proto.ProtoUpdateStateChanges.FirmwareUpgradeState.RESET
import flutter.mcu.proto.ProtoUpdateStateChanges.FirmwareUpgradeState.SUCCESS
import flutter.mcu.proto.ProtoUpdateStateChanges.FirmwareUpgradeState.TEST
import flutter.mcu.proto.ProtoUpdateStateChanges.FirmwareUpgradeState.UPLOAD
import flutter.mcu.proto.ProtoUpdateStateChanges.FirmwareUpgradeState.VALIDATE
import flutter.mcu.proto.ProtoUpdateStateChangesStreamArg
import flutter.mcu.proto.ProtoUpdateWithImageCallArguments
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import java.security.MessageDigest
import kotlin.concurrent.thread
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import run.DartSide
import stubs.mcumgr.McuMgrDevice

@RunWith(RobolectricTestRunner::class)
class AppUpdatePluginTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
  private val engine = FlutterEngine(activity)
  private val dart = DartSide(engine)
  /**
   * Filled with 7s, so its SHA-256 can be compared with the hash the device reports.
   */
  private val running = ByteArray(3000) { 7 }
  /**
   * 6000 bytes counting up and wrapping at 256, so a misplaced chunk changes the array compared at
   * the end.
   */
  private val image = ByteArray(6000) { it.toByte() }
  /**
   * A 128-byte MTU splits the 6000-byte image into many chunks, and the per-chunk delay keeps the
   * upload running long enough to pause.
   */
  private val device = McuMgrDevice(ADDRESS, mtu = 128, chunkDelayMs = 5).apply { install(0, running, "1.0.0") }.switchOn()

  init {
    AppUpdatePlugin.register(activity, engine.dartExecutor.binaryMessenger)
  }

  @After
  fun tearDown() {
    AppUpdatePlugin.unregister(engine.dartExecutor.binaryMessenger)
    device.switchOff()
  }

  /**
   * Returns "none" when the block succeeds, so an assertion on an error code also fails when no
   * error occurred.
   */
  private fun code(block: () -> Unit): String = try {
    block()
    "none"
  } catch (e: FlutterException) {
    e.code
  }

  /**
   * Decodes every state event received so far, so each call also sees events that arrived since
   * the last one.
   */
  private fun states(events: DartSide.Events) = events.items.map { ProtoUpdateStateChangesStreamArg.ADAPTER.decode(it as ByteArray) }

  @Test
  fun oneUpdateManagerPerDeviceAndArgumentsChecked() {
    // The first initialise replies null; a second one for the same address is refused.
    assertNull(dart.invoke(METHOD, "initializeUpdateManager", ADDRESS))
    assertEquals("UpdateManagerExists", code { dart.invoke(METHOD, "initializeUpdateManager", ADDRESS) })
    assertEquals("UpdateManagerDoesNotExist", code { dart.invoke(METHOD, "readImageList", OTHER) })
    val update = ProtoUpdateCallArgument(OTHER, null, image.toByteString(), null, ByteString.EMPTY)
    // The address inside the encoded argument is checked the same way, so OTHER fails here too.
    assertEquals("UpdateManagerDoesNotExist", code { dart.invoke(METHOD, "updateSingleImage", update.encode()) })
    // A string field whose length runs past the end.
    assertEquals("WrongArguments", code { dart.invoke(METHOD, "update", byteArrayOf(0x0A, 0x10, 0x41)) })
    // A string that is not an address gives WrongArguments, not a missing manager.
    assertEquals("WrongArguments", code { dart.invoke(METHOD, "pause", "not an address") })
    // kill replies null; after it pause finds no manager, and a second kill still replies null.
    assertNull(dart.invoke(METHOD, "kill", ADDRESS))
    assertEquals("UpdateManagerDoesNotExist", code { dart.invoke(METHOD, "pause", ADDRESS) })
    assertNull(dart.invoke(METHOD, "kill", ADDRESS))
  }

  @Test
  fun updateUploadsPausesResumesAndSucceeds() {
    // Both listeners are attached before the update starts, so no early event is missed.
    val progress = dart.listen(PROGRESS)
    val states = dart.listen(STATE)
    dart.invoke(METHOD, "initializeUpdateManager", ADDRESS)
    val config = ProtoConfiguration(
      estimatedSwapTimeMs = 10, pipelineDepth = 2, byteAlignment = ProtoConfiguration.ByteAlignment.FOUR_BYTE,
      firmwareUpgradeMode = ProtoConfiguration.FirmwareUpgradeMode.TEST_AND_CONFIRM,
    )
    val update = ProtoUpdateCallArgument(ADDRESS, null, image.toByteString(), config, ByteString.EMPTY)
    // The call returns while the upload runs on; progress and state arrive on the event channels.
    dart.invoke(METHOD, "updateSingleImage", update.encode())

    DartSide.pumpUntil(5_000) { progress.items.isNotEmpty() }
    dart.invoke(METHOD, "pause", ADDRESS)
    assertEquals(true, dart.invoke(METHOD, "isPaused", ADDRESS))
    assertEquals(true, dart.invoke(METHOD, "isInProgress", ADDRESS))
    // A 150 ms pause lets any chunk already sent land, then 200 ms with no new progress shows the
    // pause holds.
    DartSide.pump(150)
    val held = progress.items.size
    DartSide.pump(200)
    assertEquals(held, progress.items.size)
    dart.invoke(METHOD, "resume", ADDRESS)

    assertTrue(DartSide.pumpUntil(10_000) { states(states).any { it.done } })
    // The full order of new states with the TEST_AND_CONFIRM mode in config, ending in SUCCESS.
    assertEquals(listOf(VALIDATE, UPLOAD, TEST, RESET, CONFIRM, SUCCESS), states(states).mapNotNull { it.updateStateChanges?.newState })
    assertNull(states(states).last().error)
    val sent = progress.items.map { ProtoProgressUpdateStreamArg.ADAPTER.decode(it as ByteArray) }
    // The last bytesSent must equal the whole 6000-byte image.
    assertEquals(6000L, sent.mapNotNull { it.progressUpdate?.bytesSent }.last())
    // The device must hold the exact bytes sent.
    assertArrayEquals(image, device.imageIn(0, 0))
    assertTrue(device.images().first { it.slot == 0 }.confirmed)
  }

  @Test
  fun updateCanBeCanceled() {
    val states = dart.listen(STATE)
    dart.invoke(METHOD, "initializeUpdateManager", ADDRESS)
    val images = listOf(ProtoImage(image = 0, data_ = image.toByteString()))
    // update takes a list of ProtoImage, here a single one with image 0.
    dart.invoke(METHOD, "update", ProtoUpdateWithImageCallArguments(ADDRESS, images, null, ByteString.EMPTY).encode())
    // Cancel is sent only after UPLOAD has been reported, so it arrives during the upload.
    DartSide.pumpUntil(5_000) { states(states).any { it.updateStateChanges?.newState == UPLOAD } }
    dart.invoke(METHOD, "cancel", ADDRESS)

    assertTrue(DartSide.pumpUntil(10_000) { states(states).any { it.done } })
    val end = states(states).last()
    assertTrue(end.updateStateChanges!!.canceled)
    // The final state change must come from UPLOAD and be marked canceled.
    assertEquals(UPLOAD, end.updateStateChanges!!.oldState)
    // After the cancel, imageIn(0, 1) must be null.
    assertNull(device.imageIn(0, 1))
  }

  @Test
  fun listsImagesAndReadsAndClearsTheTransportLog() {
    val logs = dart.listen(LOG)
    dart.invoke(METHOD, "initializeUpdateManager", ADDRESS)

    val list = ProtoListImagesResponse.ADAPTER.decode(dart.invoke(METHOD, "readImageList", ADDRESS) as ByteArray)
    assertTrue(list.existing)
    val slot = list.images.single()
    assertEquals("1.0.0", slot.version)
    assertTrue(slot.active && slot.confirmed)
    // The reported slot hash must be the SHA-256 of the running bytes.
    assertEquals(MessageDigest.getInstance("SHA-256").digest(running).toByteString(), slot.hash)

    // Waits for the two log events from the image list read; the first carries the message checked
    // below.
    DartSide.pumpUntil(5_000) { logs.items.size == 2 }
    val event = LogEvent.ADAPTER.decode(logs.items[0] as ByteArray)
    assertEquals(ADDRESS, event.uuid)
    assertEquals("Sending image state read", event.protoLogMessage!!.message)
    assertEquals(LogEntry.Level.APPLICATION, event.protoLogMessage!!.level)

    device.switchOff()
    // With the device off the read fails as McuMgrException and leaves an ERROR entry in the
    // transport log.
    assertEquals("McuMgrException", code { dart.invoke(METHOD, "readImageList", ADDRESS) })
    fun read(clear: Boolean) = ProtoReadMessagesResponse.ADAPTER.decode(
      dart.invoke(METHOD, "readLogs", ProtoReadLogCallArguments(ADDRESS, clear, ByteString.EMPTY).encode()) as ByteArray,
    ).protoLogMessage
    // read with clear true returns the log and empties it, so the next read finds nothing.
    assertEquals(LogEntry.Level.ERROR, read(clear = true).last().level)
    assertEquals(0, read(clear = false).size)
    // Another failing call refills the log so that clearLogs has something to remove.
    code { dart.invoke(METHOD, "readImageList", ADDRESS) }
    dart.invoke(METHOD, "clearLogs", ADDRESS)
    assertEquals(0, read(clear = false).size)
  }

  @Test
  fun noTransportLogIsLostWhileDartReadsAndClearsTheLog() {
    // The logger is built directly for ADDRESS, with no channel in between.
    val logger = DfuLogger(activity, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), LogStreamHandler())
    // A worker logs 200,000 lines while this thread keeps exporting with clear.
    val worker = thread { repeat(200_000) { logger.log(Log.INFO, "Sending $it") } }
    var read = 0
    while (worker.isAlive) read += logger.exportReport(clear = true).protoLogMessage.size
    worker.join()
    // The final export collects what remained; the total must be exactly 200,000, so no entry is
    // dropped or counted twice between export and clear.
    assertEquals(200_000, read + logger.exportReport(clear = true).protoLogMessage.size)
  }

  companion object {
    const val METHOD = "mcumgr_flutter/method_channel"
    const val PROGRESS = "mcumgr_flutter/update_progress_event_channel"
    const val STATE = "mcumgr_flutter/update_state_event_channel"
    const val LOG = "mcumgr_flutter/log_event_channel"
    const val ADDRESS = "00:11:22:33:44:55"
    const val OTHER = "66:77:88:99:AA:BB"
  }
}
