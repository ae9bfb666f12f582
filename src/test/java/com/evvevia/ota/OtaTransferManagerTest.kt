/*
 * Runs whole firmware upgrades under Robolectric, with the StandInRecorder installed as the BLE
 * peer. upgrade connects the BleManager and hands its GATT handle and characteristics to a new
 * OtaTransferManager. It routes the manager's OTA callbacks to that transfer and runs runUpgrade
 * through await. The callbacks are cleared and the transfer is released even when the upgrade
 * throws. Progress reports collect in updates, which the upgrade coroutine fills while the test
 * thread reads it.
 */
package com.evvevia.ota

import android.Manifest
import cn.evvevia.ble.BleConnectionState
import cn.evvevia.ble.BleManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.DartSide
import stubs.recorder.StandInRecorder

/** Firmware upgrades over the BLE link, driven as RecorderBleController.upgradeFirmware drives them. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class OtaTransferManagerTest {
  private val context = RuntimeEnvironment.getApplication()
  private val recorder = StandInRecorder().install()
  private val manager: BleManager
  private val updates = CopyOnWriteArrayList<OtaExecutionUpdate>()

  init {
    shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    manager = BleManager(context)
  }

  /**
   * Runs the block on an IO coroutine and waits through DartSide.pumpUntil, for up to 60 s, until
   * the coroutine completes; if it has not, check fails with "no result". After that,
   * runBlocking's await returns at once and rethrows whatever the block threw.
   */
  private fun <T> await(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    check(DartSide.pumpUntil(60_000) { job.isCompleted }) { "no result" }
    return runBlocking { job.await() }
  }

  private fun image(name: String, size: Int) =
    File(context.filesDir, name).apply { writeBytes(ByteArray(size) { (it * 31 + size).toByte() }) }

  private fun upgrade(paths: Map<OtaChipTarget, String>): OtaTransferResult {
    assertTrue(await { manager.connectByMacAddress(recorder.address) })
    val ota = OtaTransferManager()
    ota.init(manager.gatt!!, manager.writeCharacteristic!!, manager.otaCharacteristic!!)
    // From here to the finally, the manager passes notifications, MTU changes and write
    // completions to this transfer.
    manager.setOtaCallbacks(ota::onBleNotification, ota::onMtuChanged, ota::onCharacteristicWrite)
    try {
      return await { ota.runUpgrade(paths) { updates += it } }
    } finally {
      manager.clearOtaCallbacks()
      ota.release()
    }
  }

  @Test
  fun upgradesEachChipFromLocalFiles() {
    val images = mapOf(OtaChipTarget.MCU to image("mcu.bin", 1234), OtaChipTarget.WIFI to image("wifi.bin", 2100), OtaChipTarget.MAIN to image("main.bin", 600))

    val result = upgrade(images.mapValues { it.value.path })

    assertEquals(OtaTransferResult(true, images.keys), result)
    images.forEach { (target, file) -> assertArrayEquals(file.readBytes(), recorder.flashedFirmware[target]) }
    assertEquals(100, updates.last { it.stage == OtaExecutionStage.TRANSFERRING }.progress)
    // The chips are triggered in the order WIFI, MCU, MAIN, not in the map's insertion order of
    // MCU, WIFI, MAIN.
    assertEquals(listOf(OtaChipTarget.WIFI, OtaChipTarget.MCU, OtaChipTarget.MAIN), updates.filter { it.stage == OtaExecutionStage.TRIGGERING }.map { it.target })
    // The main chip restarts into its new image, and the link drops.
    assertTrue(DartSide.pumpUntil(5_000) { manager.connectionState.value == BleConnectionState.DISCONNECTED })
  }

  @Test
  fun aFailedVerificationEndsInAFailedResult() {
    // With loseOtaPacket set to 1, MCU is reported as the failed target and nothing is flashed,
    // not even the WIFI image.
    recorder.loseOtaPacket = 1
    val result = upgrade(mapOf(OtaChipTarget.MCU to image("mcu.bin", 1500).path, OtaChipTarget.WIFI to image("wifi.bin", 700).path))

    assertFalse(result.success)
    assertEquals(OtaChipTarget.MCU, result.failedTarget)
    assertTrue(result.errorMessage!!.isNotEmpty())
    assertTrue(recorder.flashedFirmware.isEmpty())
  }

  @Test
  fun preflightRefusesASmallMtuAndAMissingFile() {
    val missing = File(context.filesDir, "none.bin").path
    val result = upgrade(mapOf(OtaChipTarget.MCU to image("mcu.bin", 900).path, OtaChipTarget.WIFI to missing))
    // The missing WIFI file fails the run with no target upgraded, and the message, which the test
    // compares as it comes back, must contain the path.
    assertEquals(OtaTransferResult(false, emptySet(), OtaChipTarget.WIFI, result.errorMessage), result)
    assertTrue(result.errorMessage!!.contains(missing))
    manager.disconnect()

    // With the peer capped at an MTU of 247, the run fails with no target named, the message cites
    // 247 and no image reaches verification; the wait first lets the earlier link close.
    recorder.maxMtu = 247
    DartSide.pumpUntil(2_000) { recorder.gatt == null }
    val small = upgrade(mapOf(OtaChipTarget.MCU to image("mcu.bin", 900).path))
    assertFalse(small.success)
    assertEquals(null, small.failedTarget)
    assertTrue(small.errorMessage!!.contains("247"))
    assertTrue(recorder.verifiedFirmware.isEmpty())
  }
}
