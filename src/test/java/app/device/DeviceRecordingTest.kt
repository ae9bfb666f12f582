package app.device

import com.evvevia.ota.OtaChipTarget
import io.flutter.plugin.common.FlutterException
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import run.DartSide

@RunWith(RobolectricTestRunner::class)
class DeviceRecordingTest {
  /**
   * JUnit builds a new instance for each test, so each test starts with its own rig already
   * connected.
   */
  private val rig = DeviceRig().connect()
  private val identity = mapOf("id" to rig.recorder.address, "recordingOperationId" to "op-1")

  @After
  fun close() = rig.close()

  private fun code(method: String, args: Map<String, Any?>) =
    assertThrows(FlutterException::class.java) { rig.call(method, args) }.code

  @Test
  fun recordingFollowsTheCalls() {
    val name = rig.call("startRecording", identity) as String
    assertEquals(1, rig.recorder.recordingState)
    rig.awaitEvent("recordingState") { it["fileName"] == name && it["recording"] == true }
    rig.call("pauseRecording", identity)
    assertEquals(2, rig.recorder.recordingState)
    rig.call("resumeRecording", identity)
    assertEquals(1, rig.recorder.recordingState)
    rig.call("appTagMark", identity)
    rig.awaitEvent("tag")
    rig.call("controlCardRecording", identity + mapOf("action" to "stop"))
    assertEquals(0, rig.recorder.recordingState)
    assertTrue(name in rig.recorder.recordings)
    assertEquals("op-1", rig.awaitEvent("recordingEnded")["recordingOperationId"])
    // Once op-1 has ended, stopping it again is refused because the recording identity no longer
    // matches.
    assertEquals("recording_identity_changed", code("stopRecording", identity))
    rig.call("startCardRecording", identity + mapOf("recordingOperationId" to "op-2"))
    // With op-2 running on the card, a start under op-1 is refused rather than replacing it.
    assertEquals("recording_already_active", code("startRecording", identity))
    rig.call("stopRecording", identity + mapOf("recordingOperationId" to "op-2"))
  }

  @Test
  fun captureStreamsPcmUntilStopped() {
    rig.call("startCapture", identity + mapOf("model" to "first"))
    assertEquals(0x11, rig.recorder.mode)
    val audio = rig.awaitEvent("audio")["bytes"] as ByteArray
    // 16 kHz little-endian, a zero byte, then 100 ms of 16-bit PCM.
    assertEquals(listOf(0x80, 0x3E, 0, 3203), listOf(audio[0].toInt() and 0xFF, audio[1].toInt(), audio[2].toInt(), audio.size))
    val ended = rig.call("stopCapture", identity) as Map<*, *>
    // At least one 100 ms frame of PCM, 3200 bytes, was counted before the stop.
    assertTrue((ended["pcmBytes"] as Number).toLong() >= 3200)
    assertEquals(0, rig.recorder.recordingState)
    rig.call("startCapture", identity + mapOf("recordingOperationId" to "op-2", "model" to "first"))
    // Releasing the local capture must stop audio events: the count taken now stays the same
    // through 400 ms of pumping.
    rig.call("releaseLocalCapture")
    val count = rig.eventsOf("audio").size
    DartSide.pump(400)
    assertEquals(count, rig.eventsOf("audio").size)
  }

  @Test
  fun waveformReportsLevelsOrWhyItCannot() {
    val name = rig.call("startRecording", identity) as String
    val observer = mapOf("id" to rig.recorder.address, "observerId" to "obs-1", "fileName" to name, "model" to "first")
    // Only phase and mode are compared, so other keys of the reply don't affect the check.
    assertEquals(mapOf("phase" to "ready", "mode" to "local"), (rig.call("startCardWaveform", observer) as Map<*, *>).filterKeys { it == "phase" || it == "mode" })
    assertTrue(rig.recorder.realTimeUpload)
    // A 440 Hz tone at 12000 of 32768 has an rms near 0.26.
    assertEquals(0.26, rig.awaitEvent("waveform")["rms"] as Double, 0.1)
    assertEquals(rig.recorder.address, (rig.call("waveformClock", mapOf("id" to rig.recorder.address)) as Map<*, *>)["id"])
    assertEquals(true, rig.call("stopCardWaveform", mapOf("observerId" to "obs-1", "sendStop" to true)))
    assertEquals(false, rig.recorder.realTimeUpload)
    // Stopping with sendStop turns the recorder's real-time upload off; cancelling the same
    // observer afterwards still returns true.
    assertEquals(true, rig.call("cancelCardWaveform", mapOf("observerId" to "obs-1")))
    // Frames that are not Opus: three in a row end the observation.
    rig.recorder.liveFrame = { ByteArray(400) { if (it % 80 == 0) 3 else 0 } }
    rig.call("startCardWaveform", observer + mapOf("observerId" to "obs-2"))
    assertEquals("decode_failed", rig.awaitEvent("waveformUnavailable")["reason"])
  }

  /**
   * Hex digest in lower case, two digits per byte, as the plan's expectedFiles entries hold.
   */
  private fun sha(bytes: ByteArray, algorithm: String) = MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Writes the image to main.bin in filesDir and sends a plan with the single target MAIN,
   * returning the pending reply without waiting; by default the battery floor is 20 and both
   * digests match the image.
   */
  private fun upgrade(image: ByteArray, minBattery: Int = 20, sha256: String = sha(image, "SHA-256")): DartSide.Reply {
    val file = File(rig.context.filesDir, "main.bin").apply { writeBytes(image) }
    val plan = mapOf("scopeId" to DeviceRig.SCOPE, "operationId" to "ota-1", "id" to rig.recorder.address,
      "releaseSetId" to "r1", "minBattery" to minBattery, "paths" to mapOf("MAIN" to file.path),
      "expectedFiles" to mapOf("MAIN" to mapOf("size" to image.size, "sha256" to sha256, "md5" to sha(image, "MD5"))))
    return rig.dart.call(DeviceRig.CHANNEL, "upgrade", plan)
  }

  @Test
  fun upgradeFlashesTheFirmwareWhileOtherCallsWait() {
    val image = ByteArray(20_000) { (it * 7).toByte() }
    val upgrade = upgrade(image)
    rig.awaitEvent("progress") { it["operation"] == "upgrade" && it["stage"] == "transferring" }
    // While the upgrade is transferring, an ordinary call fails with ota_in_progress.
    assertEquals("ota_in_progress", code("battery", emptyMap()))
    assertTrue(DartSide.pumpUntil(60_000) { upgrade.done })
    assertEquals(mapOf("success" to true, "completedTargets" to listOf("MAIN"), "failedTarget" to null, "errorCode" to null), upgrade.value)
    assertTrue(image.contentEquals(rig.recorder.flashedFirmware[OtaChipTarget.MAIN]))
  }

  @Test
  fun upgradeRefusesBadFilesAndLowBatteryAndCanBeCancelled() {
    val image = ByteArray(20_000) { (it * 7).toByte() }
    val badHash = upgrade(image, sha256 = "0".repeat(64))
    assertTrue(DartSide.pumpUntil(20_000) { badHash.done })
    assertEquals("ota_file_checksum_failed", badHash.error?.code)
    // Raising the battery floor to 90 makes the upgrade fail with a battery code.
    val lowBattery = upgrade(image, minBattery = 90)
    assertTrue(DartSide.pumpUntil(20_000) { lowBattery.done })
    assertEquals("ota_battery_insufficient_or_unknown", lowBattery.error?.code)
    val cancelled = upgrade(image)
    rig.awaitEvent("progress") { it["operation"] == "upgrade" && it["stage"] == "transferring" }
    // The operationId matches the plan's ota-1, so this cancels the running upgrade.
    rig.call("cancelOperation", mapOf("id" to rig.recorder.address, "operationId" to "ota-1"))
    assertTrue(DartSide.pumpUntil(20_000) { cancelled.done })
    assertEquals("ota_cancelled", cancelled.error?.code)
  }
}
