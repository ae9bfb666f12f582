package app.device

import com.daltabex.wifitransfer.WifiTransferManager
import io.flutter.plugin.common.FlutterException
import java.io.File
import java.net.ServerSocket
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import run.DartSide
import stubs.wifi.WifiDevice

@RunWith(RobolectricTestRunner::class)
class DeviceTransferTest {
  private val rig = DeviceRig()
  /**
   * A 3 s and a 150 s recording; the long one keeps a BLE download running long enough to act on
   * it midway.
   */
  private val audio = rig.recorder.recordedAudio(3)
  private val long = rig.recorder.recordedAudio(150)
  private val task = mapOf("taskId" to "task-1", "workspaceKey" to "ab".repeat(32), "id" to rig.recorder.address)
  private var wifi: WifiDevice? = null

  init {
    rig.recorder.addRecording("A.opus", audio, 3)
    rig.recorder.addRecording("B.opus", rig.recorder.recordedAudio(2), 2)
  }

  @After
  fun close() {
    rig.close()
    WifiTransferManager.release()
    wifi?.close()
    // The password is set on TransferJob itself rather than on the rig, so it outlives the test
    // unless cleared here.
    TransferJob.wifiPassword = null
  }

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun code(method: String, args: Map<String, Any?>) =
    assertThrows(FlutterException::class.java) { rig.call(method, args) }.code

  private fun withWifi() {
    wifi = WifiDevice.start(rig.context, emptyMap()).also {
      rig.recorder.wifi = it
      TransferJob.wifiConfig = it.config()
      TransferJob.wifiPassword = it.password
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun download(transport: String, files: List<Any?>, args: Map<String, Any?> = task) =
    rig.call("downloadFiles", args + mapOf("files" to files, "transport" to transport), 60_000) as List<Map<String, Any?>>

  private fun listed() = rig.call("fileList") as List<*>

  @Test
  fun downloadsOverBleIntoTheWorkspaceThenFromCache() {
    rig.connect()
    assertEquals(listOf("A.opus", "B.opus"), listed().map { (it as Map<*, *>)["fileName"] })
    val workspace = (rig.call("prepareTransferWorkspace", task) as Map<*, *>)["path"] as String
    val first = download("ble", listed())
    assertEquals(listOf(false, false), first.map { it["fromCache"] })
    assertEquals(sha256(audio), first[0]["sha256"])
    assertArrayEquals(audio, File(first[0]["path"] as String).readBytes())
    assertEquals(workspace, File(first[0]["path"] as String).parent)
    assertTrue(rig.eventsOf("progress").any { it["operation"] == "download" && it["phase"] == "fileCompleted" })
    // Downloading the same list again reports both files as served from cache.
    assertEquals(listOf(true, true), download("ble", listed()).map { it["fromCache"] })
  }

  @Test
  fun seedTransferPrefixResumesAFileFromItsSavedPrefix() {
    rig.connect()
    val workspace = File((rig.call("prepareTransferWorkspace", task) as Map<*, *>)["path"] as String)
    // A saved prefix of 6000 bytes, named after the file with a .resume.asr suffix, which
    // seedTransferPrefix then adopts as the resume offset.
    File(workspace, "A.opus.resume.asr").writeBytes(audio.copyOf(6_000))
    val entry = listed()[0]
    val seeded = rig.call("seedTransferPrefix", task + mapOf("file" to entry, "sourceOperationId" to "op-1", "bytes" to 6_000)) as Map<*, *>
    assertEquals(6_000, (seeded["offset"] as Number).toInt())
    val downloaded = download("ble", listOf(entry))[0]
    assertEquals(sha256(audio), downloaded["sha256"])
    // The first download progress already counts at least the 6000 seeded bytes, showing the
    // transfer resumed instead of starting over.
    assertTrue(rig.eventsOf("progress").first { it["operation"] == "download" }["received"].let { (it as Number).toLong() >= 6_000 })
  }

  @Test
  fun downloadsOverWifiAndSwitchesFromBleMidway() {
    withWifi()
    rig.recorder.addRecording("C.opus", long, 150)
    rig.connect()
    rig.call("prepareTransferWorkspace", task)
    assertEquals(sha256(audio), download("wifi", listed().take(1))[0]["sha256"])

    val other = task + mapOf("taskId" to "task-2")
    val call = rig.dart.call(DeviceRig.CHANNEL, "downloadFiles",
      mapOf("scopeId" to DeviceRig.SCOPE, "files" to listed().drop(2), "transport" to "ble") + other)
    // Waiting for received bytes ensures the BLE transfer is underway before the switch.
    rig.awaitEvent("progress") { it["taskId"] == "task-2" && (it["received"] as Number).toLong() > 0 }
    // The switch names the revision it expects, 0, and the reply reports the bumped revision 1.
    val switched = rig.call("switchTransferTransport", other + mapOf("target" to "wifi", "expectedTransportRevision" to 0)) as Map<*, *>
    assertEquals(1L, (switched["transportRevision"] as Number).toLong())
    assertTrue(DartSide.pumpUntil(60_000) { call.done })
    val result = (call.value as List<*>)[0] as Map<*, *>
    assertEquals(sha256(long), result["sha256"])
    assertTrue(rig.eventsOf("progress").any { it["taskId"] == "task-2" && it["transport"] == "wifi" })
    assertFalse(rig.recorder.wifiEnabled)
    // Sockets that can't be opened: the download fails and the recorder's Wi-Fi goes off again.
    TransferJob.wifiConfig = wifi!!.config().copy(commandPort = ServerSocket(0).use { it.localPort })
    assertEquals("transfer_wifi_disconnected", code("downloadFiles", task + mapOf("taskId" to "task-3", "files" to listed().take(1), "transport" to "wifi")))
    assertFalse(rig.recorder.wifiEnabled)
  }

  /** Starts downloading a 150 s recording over BLE and waits for its first bytes. */
  private fun startLongDownload(): DartSide.Reply {
    rig.recorder.addRecording("C.opus", long, 150)
    rig.connect()
    rig.call("prepareTransferWorkspace", task)
    val call = rig.dart.call(DeviceRig.CHANNEL, "downloadFiles",
      mapOf("scopeId" to DeviceRig.SCOPE, "files" to listed().drop(2), "transport" to "ble") + task)
    // Returns the pending reply once some progress shows received bytes, so callers act during the
    // transfer.
    rig.awaitEvent("progress") { (it["received"] as Number).toLong() > 0 }
    return call
  }

  @Test
  fun cancelTransferStopsADownload() {
    val call = startLongDownload()
    // Cancelling reports the task drained, and the pending download then ends with an error.
    assertEquals(true, (rig.call("cancelTransfer", task) as Map<*, *>)["tasksDrained"])
    assertTrue(DartSide.pumpUntil(10_000) { call.done && call.error != null })
  }

  @Test
  fun decodesDownloadedRecordingsToWavBesideThem() {
    rig.connect()
    rig.call("prepareTransferWorkspace", task)
    val downloaded = download("ble", listed().take(1))[0]
    val files = listOf(mapOf("fileName" to "A.opus", "path" to downloaded["path"]))
    val decoded = (rig.call("decodeAsrFiles", task + mapOf("files" to files, "model" to "first"), 60_000) as List<*>)[0] as Map<*, *>
    val wav = File(decoded["path"] as String)
    assertEquals(File(downloaded["path"] as String).parent, wav.parent)
    // A 44-byte WAV header plus 3 s of PCM at 32 000 bytes a second: 44 + 96 000 = 96 044 bytes.
    assertEquals(44L + 3 * 32_000, wav.length())
    assertEquals(3, decoded["durationSeconds"])
    assertTrue(rig.eventsOf("progress").any { it["operation"] == "decode" })
    // A copy outside the transfer workspace is refused by path, even though its content is valid
    // audio.
    val outside = File(rig.context.cacheDir, "A.opus").apply { writeBytes(audio) }
    assertEquals("transfer_path_invalid", code("decodeAsrFiles",
      task + mapOf("taskId" to "task-3", "files" to listOf(mapOf("fileName" to "A.opus", "path" to outside.path)), "model" to "first")))
  }

  @Test
  fun deletesCheckTheExpectedFileAndCleanupsEmptyTheWorkspace() {
    rig.connect()
    val workspace = File((rig.call("prepareTransferWorkspace", task) as Map<*, *>)["path"] as String)
    download("ble", listed())
    // An expected size of 1 doesn't match A.opus, so the delete is refused as a changed selection.
    assertEquals("card_selection_changed", code("deleteFile",
      task + mapOf("fileName" to "A.opus", "expectedFile" to mapOf("sizeBytes" to 1, "durationSeconds" to 3))))
    assertEquals(listOf(5, 1), rig.call("deleteFile", task + mapOf("fileName" to "A.opus",
      "expectedFile" to mapOf("sizeBytes" to audio.size, "durationSeconds" to 3), "expectedRecordingRevision" to 0)))
    assertEquals(listOf("B.opus"), rig.recorder.recordings.keys.toList())
    rig.call("cleanupTransferFile", task + mapOf("fileName" to "A.opus"))
    // Only A's .complete marker is removed; B's stays until the whole workspace is cleaned up.
    assertFalse(File(workspace, "A.opus.complete").exists())
    assertTrue(File(workspace, "B.opus.complete").exists())
    rig.call("cleanupTransferWorkspace", task)
    assertFalse(workspace.exists())
    rig.call("deleteAllFiles")
    assertTrue(rig.recorder.recordings.isEmpty())
    // A directory named by another workspace key, placed two levels above the removed workspace,
    // stands for a workspace left behind; cleanupOwnerTransferWorkspaces deletes it by key.
    val other = File(workspace.parentFile!!.parentFile, "cd".repeat(32)).apply { mkdirs() }
    rig.call("cleanupOwnerTransferWorkspaces", mapOf("workspaceKeys" to listOf("cd".repeat(32))))
    assertFalse(other.exists())
  }

  @Test
  fun workspaceKeysTasksAndRevisionsAreChecked() {
    rig.connect()
    // A key containing ../ is rejected, and switching transport with no transfer running fails.
    assertEquals("transfer_identity_required", code("prepareTransferWorkspace", task + mapOf("workspaceKey" to "../ab")))
    assertEquals("transfer_not_active", code("switchTransferTransport", task + mapOf("target" to "wifi", "expectedTransportRevision" to 0)))
    rig.call("prepareTransferWorkspace", task)
    download("ble", listed().take(1))
    // A recording revision that doesn't match, 7 here, refuses the delete.
    assertEquals("card_selection_changed", code("deleteFile", task + mapOf("fileName" to "A.opus", "expectedRecordingRevision" to 7)))
  }

  @Test
  fun callsWhileRetiringWaitForTheDrain() {
    val download = startLongDownload()
    // Retirement and a battery call are sent while the long download runs, without waiting for
    // either reply.
    val retire = rig.dart.call(DeviceRig.CHANNEL, "retireScope", mapOf("scopeId" to DeviceRig.SCOPE))
    val battery = rig.dart.call(DeviceRig.CHANNEL, "battery", mapOf("scopeId" to DeviceRig.SCOPE))
    assertTrue(DartSide.pumpUntil(10_000) { retire.done && battery.done && download.done })
    // The battery call fails as pending retirement, the retirement drains the download, and
    // afterwards the old scope is unknown.
    assertEquals("device_retirement_pending", battery.error?.code)
    assertEquals(true, (retire.value as Map<*, *>)["tasksDrained"])
    assertEquals("device_scope_changed", code("battery", emptyMap()))
  }
}
