package app.device

import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import cn.evvevia.ble.BleConstants
import cn.evvevia.ble.BleManager
import cn.evvevia.ble.BleNotification
import com.daltabex.wifitransfer.WifiTransferManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class BleWifiTransferSession(
  val context: Context,
  val bleManager: BleManager,
) {
  var receiving = false
    private set
  var received = false
    private set
  var lastActivityMs = 0L
    private set
  private var keepBleConnectionForReuse = false

  // Asks the recorder to pause the file it is sending (0x44 0x00); it acknowledges, then ends the
  // file with a plain NACK, which receiveOverBle takes as an incomplete receive.
  suspend fun pause() {
    bleManager.sendCommand(byteArrayOf(BleConstants.CMD_FILE_BREAKPOINT, 0x00))
  }

  // Switches the device's Wi-Fi off, first through the transfer SDK, then over BLE.
  suspend fun closeWifi() {
    coroutineScope { WifiTransferManager.closeDeviceWifiAndWait() }
    coroutineScope { bleManager.controlWifi(false) }
  }

  suspend fun receiveOverBle(
    targetFile: File,
    fileEntry: AilyFileEntry,
    activityMs: AtomicLong,
    userPauseAckSeen: AtomicBoolean,
    onProgress: (Long) -> Unit
  ): Boolean = coroutineScope {
    val bytesWritten = AtomicLong(0L)
    val lastWriteMs = AtomicLong(0L)
    val completionMs = AtomicLong(0L)
    val bytesAtCompletion = AtomicLong(0L)
    var transferComplete = false
    var bleLost = false
    var shouldDisconnect = false
    var stopRequested = false
    var stopAcknowledged = false

    FileOutputStream(targetFile).use { fileOutput ->
      val output = BufferedOutputStream(fileOutput)
      // Both collectors subscribe before the receive first suspends, so the caller may send the
      // request right after. Chunks are written where they arrive, so each is written before the
      // NACK that follows it ends the receive.
      val stream = launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
        bleManager.audioFileData.collect { chunk ->
          if (chunk.isNotEmpty()) {
            output.write(chunk)
            val written = bytesWritten.addAndGet(chunk.size.toLong())
            val now = SystemClock.elapsedRealtime()
            lastWriteMs.set(now)
            activityMs.set(now)
            onProgress(written)
          }
        }
      }
      val ack = async(start = CoroutineStart.UNDISPATCHED) {
        val response = bleManager.commandResponses.first {
          // The pause counts as acknowledged when its acknowledgement arrives, before the NACK.
          if (isPauseAck(it.rawData)) userPauseAckSeen.set(true)
          // && binds tighter than ||, so a plain NACK ends the wait only after the user's pause
          // was acknowledged, while a resume ACK always does.
          isResumeAck(it.rawData) || userPauseAckSeen.get() && isPlainNack(it.rawData)
        }
        // Remember when and at which byte count the device reported the end of the file.
        completionMs.set(SystemClock.elapsedRealtime())
        bytesAtCompletion.set(bytesWritten.get())
        // True only for the resume ACK; a NACK after a user pause yields false, so the partial
        // file is not treated as complete.
        isResumeAck(response.rawData)
      }

      try {
        transferComplete = ack.await()
      } finally {
        // Cleanup must finish even when the receive is cancelled; otherwise cancelAndJoin, flush and
        // sync would throw at their first suspension or check.
        withContext(NonCancellable) {
          receiving = false
          // The collector is stopped before the flush so no chunk can enter the buffer afterwards
          // and the synced length is final.
          stream.cancelAndJoin()
          ack.cancelAndJoin()
          try {
            output.flush()
            // Forces the bytes to storage before the length is read and before received is
            // reported.
            fileOutput.fd.sync()
            if (transferComplete) {
              try {
                checkDuration(targetFile.length())
              } catch (exception: IllegalStateException) {
                // Rethrown under a fixed message; the catch below then deletes the file.
                throw IllegalStateException("transfer_integrity_changed", exception)
              }
              val syncedAtMs = SystemClock.elapsedRealtime()
              val length = targetFile.length()
              // A declared size of 0 skips the comparison, and a mismatch is only logged; the file
              // is kept.
              if (fileEntry.sizeBytes > 0L && length != fileEntry.sizeBytes) {
                AppLogger.logWarning("RecorderCard") {
                  "BLE\u63a5\u6536\u843d\u76d8\u957f\u5ea6\u504f\u5dee\uff1afile=${fileEntry.name}" +
                    "\uff0cdeclaredBytes=${fileEntry.sizeBytes}\uff0cactualBytes=$length"
                }
              }
              AppLogger.logInfo("RecorderCard") {
                // Null when no chunk was ever written. Completion at 10_000 ms and a last write at
                // 10_250 ms give 250.
                val lastWriteAfterCompletion =
                  lastWriteMs.get().takeIf { it > 0L }?.let { it - completionMs.get() }
                "BLE\u63a5\u6536\u843d\u76d8\uff1abytes=$length\uff0cdeclaredBytes=${fileEntry.sizeBytes}" +
                  "\uff0cbytesAfterCompletion=${bytesWritten.get() - bytesAtCompletion.get()}" +
                  "\uff0clastWriteAfterCompletionMs=$lastWriteAfterCompletion" +
                  "\uff0csyncAfterCompletionMs=${syncedAtMs - completionMs.get()}" +
                  "\uff1bSDK\u961f\u5217\u6392\u7a7a\u5c1a\u672a\u786e\u8ba4"
              }
            }
            received = true
          } catch (exception: Exception) {
            // Any failure while flushing, syncing or checking deletes the partial file, so no
            // truncated file is left behind.
            transferComplete = false
            targetFile.delete()
            throw exception
          } finally {
            bleLost = !runCatching { bleManager.isConnected }.getOrDefault(false)
            shouldDisconnect = !transferComplete && stopRequested && !stopAcknowledged &&
              !keepBleConnectionForReuse
            if (shouldDisconnect) {
              try {
                bleManager.disconnect()
              } catch (exception: Exception) {
                AppLogger.logWarning("RecorderCard", exception) {
                  "\u4e2d\u65ad\u63a5\u6536\u540e\u65ad\u5f00\u5931\u8d25\uff0c\u7b49\u5f85\u9000\u4f11\u786e\u8ba4"
                }
              }
            }
          }
        }
      }
    }
    transferComplete
  }

  suspend fun receiveOverWifi(targetDir: File, transferJob: Job, activityMs: AtomicLong) {
    try {
      coroutineScope {
        // Fails the transfer once no data has arrived for 30 seconds.
        val watchdog = launch {
          while (true) {
            delay(1_000L)
            // Checked once a second, so a timeout fires 30 to 31 seconds after the last activity.
            if (SystemClock.elapsedRealtime() - activityMs.get() >= 30_000L) {
              throw IllegalStateException("transfer_timeout")
            }
          }
        }
        transferJob.join()
        watchdog.cancel()
      }
    } catch (exception: Exception) {
      withContext(NonCancellable) {
        lastActivityMs = SystemClock.elapsedRealtime()
        transferJob.cancelAndJoin()
        WifiTransferManager.cancelTransfer()
        targetDir.deleteRecursively()
      }
      throw exception
    }
  }

  suspend fun connectWifi(password: String, host: String) {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    coroutineScope {
      // Poll until the phone's Wi-Fi radio is on.
      while (!wifiManager.isWifiEnabled) {
        delay(500L)
      }
    }
    val report = coroutineScope {
      bleManager.deviceNotifications
        .filterIsInstance<BleNotification.WifiStatusReport>()
        .first { it.connected && !it.ssid.isNullOrBlank() }
    }
    coroutineScope {
      suspendCancellableCoroutine<Unit> { continuation ->
        fun fail(error: Exception) {
          // Only the first outcome resumes; later SDK callbacks are ignored.
          if (continuation.isActive) {
            continuation.resumeWithException(error)
          }
        }
        WifiTransferManager.connectWifi(
          report.ssid!!,
          password,
          {
            if (continuation.isActive) {
              WifiTransferManager.connectSockets(
                host,
                {
                  if (continuation.isActive) {
                    continuation.resume(Unit)
                  }
                },
                { fail(IllegalStateException("transfer_wifi_disconnected", it)) },
              )
            }
          },
          { fail(IllegalStateException("transfer_wifi_join_failed", it)) },
          { fail(IllegalStateException("transfer_wifi_connect_timeout")) },
        )
        // Cancelling the caller tears down the SDK Wi-Fi link mid-handshake.
        continuation.invokeOnCancellation { WifiTransferManager.disconnect() }
      }
    }
  }
}
