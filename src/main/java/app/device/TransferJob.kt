package app.device

import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import com.daltabex.wifitransfer.WifiTransferConfig
import com.daltabex.wifitransfer.WifiTransferManager
import com.daltabex.wifitransfer.model.TransferProgress
import com.daltabex.wifitransfer.model.TransferResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Downloads card recordings into one task workspace, resuming each file from its recorded
 * partial, over BLE or over the recorder's Wi-Fi. switchTransport moves a BLE download to Wi-Fi:
 * the recorder pauses the current file, and Wi-Fi finishes it and the rest.
 */
class TransferJob(
    private val session: BleWifiTransferSession,
    private val workspace: File,
    private val restartIncomplete: Boolean,
    private val scopeId: String?,
    private val taskId: String,
) {
    data class Item(val entry: AilyFileEntry, val file: File, val fromCache: Boolean)

    private val done = CompletableDeferred<Unit>()
    private val switchRequest = CompletableDeferred<Unit>()
    private val revision = AtomicLong(0)
    @Volatile private var transport = TransferTransport.BLE
    @Volatile private var started = false
    // As the last progress said: false once nothing is left that a switch could move to Wi-Fi.
    @Volatile private var canSwitch = true
    private var wifiStarted = false

    /** A job that never started its download has nothing left to wind down. */
    fun isFinished(): Boolean = !started || done.isCompleted

    suspend fun awaitDone() {
        if (started) done.await()
    }

    fun switchTransport(expectedRevision: Long): Long {
        if (isFinished()) throw IllegalStateException("transfer_not_active")
        if (expectedRevision != revision.get()) throw IllegalArgumentException("transfer_revision_changed")
        if (transport != TransferTransport.BLE || !canSwitch) throw IllegalStateException("transfer_switch_unavailable")
        transport = TransferTransport.WIFI
        switchRequest.complete(Unit)
        return revision.incrementAndGet()
    }

    suspend fun download(
        entries: List<AilyFileEntry>,
        transport: TransferTransport,
        onProgress: (RecorderTransferProgress) -> Unit,
    ): List<Item> {
        this.transport = transport
        started = true
        try {
            if (!workspace.isDirectory && !workspace.mkdirs()) throw IllegalStateException("transfer_workspace_unavailable")
            return entries.mapIndexed { index, entry ->
                checkFileName(entry.name)
                val resumable = ResumableTransfer(workspace, entry, scopeId, taskId)
                val hadPartial = resumable.partialFile.isFile
                val cached = resumable.prepareResume(restartIncomplete)
                val restarted = hadPartial && !resumable.partialFile.isFile
                // The transport that carries this file's bytes.
                var carrier = this.transport
                fun report(received: Long, phase: String) = onProgress(RecorderTransferProgress(
                    entry.name, received, entry.sizeBytes, if (phase == "fileCompleted") index + 1 else index,
                    entries.size, "正在接收 ${entry.name}", carrier, revision.get(), phase, restarted,
                    (this.transport == TransferTransport.BLE && (index < entries.lastIndex ||
                        phase == "receiving" && received < entry.sizeBytes)).also { canSwitch = it },
                ))
                if (!cached) {
                    val overBle = carrier == TransferTransport.BLE
                    // A BLE receive the recorder paused for a switch finishes over Wi-Fi.
                    if (!(overBle && receiveBle(entry, resumable, ::report))) {
                        carrier = TransferTransport.WIFI
                        if (overBle) report(resumable.partialFile.length(), "switchingToWifi")
                        receiveWifi(entry, resumable, ::report)
                    }
                    try {
                        Files.move(resumable.partialFile.toPath(), resumable.completeFile.toPath(),
                            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                    } catch (error: Exception) {
                        throw IllegalStateException("transfer_publish_failed", error)
                    }
                    resumable.markComplete()
                }
                report(resumable.completeFile.length(), "fileCompleted")
                Item(entry, resumable.completeFile, cached)
            }
        } finally {
            if (wifiStarted) withContext(NonCancellable) {
                runCatching { session.closeWifi() }
                WifiTransferManager.disconnect()
            }
            done.complete(Unit)
        }
    }

    /** Receives the rest of one file over BLE; false when the recorder paused it for a switch. */
    private suspend fun receiveBle(
        entry: AilyFileEntry,
        resumable: ResumableTransfer,
        report: (Long, String) -> Unit,
    ): Boolean = coroutineScope {
        val partial = resumable.partialFile
        val offset = if (partial.isFile) partial.length() else 0L
        val tail = File(workspace, entry.name)
        val activity = AtomicLong(SystemClock.elapsedRealtime())
        val paused = AtomicBoolean(false)
        val receiving = async(start = CoroutineStart.UNDISPATCHED) {
            session.receiveOverBle(tail, entry, activity, paused) { bytes -> report(offset + bytes, "receiving") }
        }
        // Started once the recorder has taken the request, so that it has a file to pause.
        val pauser = launch(start = CoroutineStart.LAZY) { switchRequest.await(); session.pause() }
        try {
            var attempt = 1
            while (true) {
                // Each unanswered request waits longer (2, 4, 6 s) before the link counts as lost.
                val timeout = timeoutForAttempt(attempt++)
                    ?: throw transferFailure("transfer_ble_recovery_required", "request_unanswered", offset, entry, activity)
                val response = withTimeoutOrNull(timeout) {
                    if (offset > 0) session.bleManager.resumeFileBreakpoint(entry.name, offset)
                    else session.bleManager.uploadFile(entry.name)
                } ?: continue
                if (isAccepted(response, offset > 0)) break
                if (isRejected(response, offset > 0)) {
                    throw transferFailure("transfer_ble_recovery_required", "request_rejected", offset, entry, activity)
                }
            }
            pauser.start()
            // Fails the file once nothing has arrived for 30 s.
            while (receiving.isActive) {
                delay(500L)
                if (SystemClock.elapsedRealtime() - activity.get() >= 30_000L) {
                    throw transferFailure("transfer_timeout", "idle", offset, entry, activity)
                }
            }
            receiving.await()
        } finally {
            // The received tail joins the partial even when cancelled, so a later call resumes it.
            withContext(NonCancellable) {
                pauser.cancel()
                receiving.cancelAndJoin()
                if (tail.isFile) {
                    FileOutputStream(partial, true).use { output -> tail.inputStream().use { it.copyTo(output) } }
                    tail.delete()
                }
                resumable.recoverPartial()
            }
        }
    }

    /** Receives one file, or the rest of it after BLE, over the recorder's Wi-Fi into its partial. */
    private suspend fun receiveWifi(
        entry: AilyFileEntry,
        resumable: ResumableTransfer,
        report: (Long, String) -> Unit,
    ) = coroutineScope {
        val partial = resumable.partialFile
        val initial = if (partial.isFile) partial.readBytes() else ByteArray(0)
        if (!wifiStarted) {
            report(initial.size.toLong(), "wifiConnecting")
            connectWifi()
        }
        val directory = File(workspace, "wifi").apply { mkdirs() }
        val activity = AtomicLong(SystemClock.elapsedRealtime())
        val onProgress = { progress: TransferProgress ->
            activity.set(SystemClock.elapsedRealtime())
            report(progress.bytesReceived, "wifiReceiving")
        }
        report(initial.size.toLong(), "wifiReceiving")
        val request = async {
            if (initial.isEmpty()) WifiTransferManager.requestFileToPath(session.context, entry.name, directory, onProgress)
            else WifiTransferManager.resumeCurrentBleFileToPath(session.context, entry.name, initial, directory, onProgress)
        }
        session.receiveOverWifi(directory, request, activity)
        when (val result = request.await()) {
            is TransferResult.Success ->
                Files.move(File(result.filePath).toPath(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING)
            is TransferResult.Failure -> throw AilyTransferException("transfer_wifi_failed", false, true,
                result.exception.message ?: "wifi_failed", initial.size.toLong(), entry.sizeBytes, 0L, result.exception)
        }
    }

    /** The recorder turns its access point on and says its name; the phone joins it and opens the sockets. */
    private suspend fun connectWifi() = coroutineScope {
        val password = wifiPassword ?: throw IllegalStateException("transfer_wifi_unsupported")
        WifiTransferManager.initialize(session.context, wifiConfig)
        val joining = async(start = CoroutineStart.UNDISPATCHED) { session.connectWifi(password, wifiConfig.socketHost) }
        // Set before the recorder's Wi-Fi goes on, so a failed or cancelled join switches it off again.
        wifiStarted = true
        session.bleManager.controlWifi(true)
        joining.await()
        WifiTransferManager.switchToWifiModeAndWait()
    }

    private fun transferFailure(code: String, reason: String, offset: Long, entry: AilyFileEntry, activity: AtomicLong) =
        AilyTransferException(code, code == "transfer_ble_recovery_required", true, reason, offset, entry.sizeBytes,
            SystemClock.elapsedRealtime() - activity.get(), IllegalStateException(reason))

    companion object {
        /**
         * Where the recorder's Wi-Fi is reached: the sockets' host and ports, and its access point's
         * password; without a password a Wi-Fi transfer is refused. Runs point these at their stand-in.
         */
        @Volatile var wifiConfig: WifiTransferConfig = WifiTransferConfig.default()
        @Volatile var wifiPassword: String? = null
    }
}
