package app.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import io.flutter.plugin.common.FlutterException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import run.DartSide
import stubs.bluetooth.PermissionCheckingLeScanner

@RunWith(RobolectricTestRunner::class)
class DeviceChannelTest {
  private val rig = DeviceRig()

  @After
  fun close() = rig.close()

  /**
   * Runs a call that must fail and returns its error code; the assertion itself fails if the call
   * returns normally.
   */
  private fun code(method: String, args: Map<String, Any?> = emptyMap()) =
    assertThrows(FlutterException::class.java) { rig.call(method, args) }.code

  @Test
  fun scanReportsTheRecorder() {
    rig.call("activateScope")
    rig.call("scan", mapOf("scanId" to "scan-1"))
    // The first device event found carries the recorder's address as id and echoes the scanId
    // passed to scan.
    val device = rig.awaitEvent("device")
    assertEquals(rig.recorder.address, device["id"])
    assertEquals("scan-1", device["scanId"])
    rig.call("stopScan")
    // The 50 ms pump lets events already in flight arrive; the following 400 ms must then add no
    // device event, showing the scan really stopped.
    DartSide.pump(50)
    val seen = rig.eventsOf("device").size
    DartSide.pump(400)
    assertEquals(seen, rig.eventsOf("device").size)
  }

  @Test
  @Config(shadows = [PermissionCheckingLeScanner::class])
  fun scanErrorsWhenBluetoothIsOffOrTheScanIsNotPermitted() {
    rig.call("activateScope")
    // Denying the scan permission after activation makes the next scan report a scanError event
    // instead of throwing.
    shadowOf(rig.context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
    rig.call("scan", mapOf("scanId" to "scan-1"))
    assertEquals("scan_permission_denied", rig.awaitEvent("scanError")["code"])
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
    rig.call("scan", mapOf("scanId" to "scan-2"))
    // The filter on scan-2 skips the earlier permission error, which is still among the collected
    // events.
    assertEquals("bluetooth_disabled", rig.awaitEvent("scanError") { it["scanId"] == "scan-2" }["code"])
  }

  @Test
  fun connectionLifecycle() {
    // Connecting again to the connected recorder keeps it connected.
    rig.connect().connect()
    assertEquals(true, rig.call("isConnected"))
    assertEquals(true, rig.call("claimSession"))
    assertTrue(rig.recorder.bound)
    assertEquals(true, rig.call("syncClock"))
    assertNotNull(rig.recorder.clockSeconds)
    assertEquals(true, rig.call("setCardLanguage", mapOf("language" to 2)))
    assertEquals(2, rig.recorder.language)
    // A scopeId other than the active one is rejected even while connected.
    assertEquals("device_scope_changed", code("battery", mapOf("scopeId" to "stale")))
    assertEquals(true, (rig.call("disconnect") as Map<*, *>)["complete"])
    assertEquals(false, rig.call("isConnected"))
    rig.connect()
    // While connected, activating a different scope fails until resetScope clears it; after that
    // scope-2 can be activated and retired.
    assertEquals("device_scope_already_connected", code("activateScope", mapOf("scopeId" to "scope-2")))
    rig.call("resetScope", mapOf("scopeId" to "scope-2"))
    rig.call("activateScope", mapOf("scopeId" to "scope-2"))
    assertEquals(true, (rig.call("retireScope", mapOf("scopeId" to "scope-2")) as Map<*, *>)["complete"])
  }

  @Test
  fun queriesAnswerFromTheRecorder() {
    rig.recorder.battery = 64
    rig.recorder.addRecording("A.opus", ByteArray(4096), 3)
    rig.connect()
    val id = mapOf("id" to rig.recorder.address)
    assertEquals(mapOf("main" to "1", "wifi" to "2", "mcu" to "3"), rig.call("firmwareVersion"))
    assertEquals("v1.2.3", (rig.call("versions", id) as Map<*, *>)["firmwareVersion"])
    assertEquals(64, rig.call("battery"))
    val storage = rig.call("storage") as Map<*, *>
    // The 4096-byte recording shows up as one file and 4 used kilobytes.
    assertEquals(listOf(1L, 4L, 4_194_304L), listOf("fileCount", "usedKilobytes", "totalKilobytes").map { (storage[it] as Number).toLong() })
    val info = rig.call("info", id) as Map<*, *>
    assertEquals(listOf(64, "notCharging", "v1.2.3"), listOf(info["battery"], info["chargingState"], info["firmwareVersion"]))
    assertEquals(false, (rig.call("recordingStatus") as Map<*, *>)["recording"])
    assertEquals("LOCAL", rig.call("recordingMode"))
    assertEquals("LOCAL", rig.call("queryRecordingMode"))
    val snapshot = rig.call("readDeviceSnapshot", id) as Map<*, *>
    assertEquals("idle", (snapshot["recordingState"] as Map<*, *>)["value"])
    assertEquals("local", (snapshot["mode"] as Map<*, *>)["value"])
    assertEquals(64, (snapshot["batteryPercent"] as Map<*, *>)["value"])
    val telemetry = rig.call("readBatteryTelemetry", id + mapOf("requestId" to "r1")) as Map<*, *>
    assertEquals(listOf(64, "confirmed", null), listOf(telemetry["value"], telemetry["quality"], telemetry["attemptError"]))
  }

  @Test
  fun eventsReachDartWhileItListens() {
    rig.connect()
    rig.awaitEvent("connection") { it["state"] == "connected" }
    rig.recorder.battery = 42
    rig.recorder.charging = true
    // The payload carries ssid:Home-AP and a trailing zero byte, yet the wifi event reports only
    // Home-AP.
    rig.recorder.reply(0xF4, 13, "ssid:Home-AP".toByteArray() + 0)
    rig.recorder.reply(0x00, 1, 0, 7, "REC9.opus".toByteArray())
    rig.recorder.pressTagButton()
    assertEquals(42, rig.awaitEvent("battery")["level"])
    assertEquals(true, rig.awaitEvent("charging")["charging"])
    assertEquals("Home-AP", rig.awaitEvent("wifi")["ssid"])
    assertEquals("REC9.opus", rig.awaitEvent("recordingState")["fileName"])
    assertEquals("REC9.opus", rig.awaitEvent("tag")["candidateFileName"])
    // A system broadcast of the adapter turning off reaches Dart as a bluetoothState event.
    rig.context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
    assertEquals(false, rig.awaitEvent("bluetoothState")["enabled"])
  }

  @Test
  fun failuresReachDartAsTheirCodes() {
    rig.connect()
    // An id other than the connected recorder's address is refused with an identity error.
    assertEquals("device_identity_changed", code("versions", mapOf("id" to "AA:BB:CC:DD:EE:FF")))
    assertEquals("device_language_invalid", code("setCardLanguage", mapOf("language" to 300)))
    assertEquals("device_error", code("deleteFile", mapOf("fileName" to "a/b")))
    // Overriding the recorder's answer to this request with the bytes of 1.2 makes versions fail
    // with the code below.
    rig.recorder.on(0xE3) { rig.recorder.reply(0xE3, "1.2".toByteArray()) }
    assertEquals("aily_version_unavailable", code("versions", mapOf("id" to rig.recorder.address)))
  }
}
