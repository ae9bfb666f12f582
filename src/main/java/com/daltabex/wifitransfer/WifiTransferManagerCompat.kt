package com.daltabex.wifitransfer

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.exception.TransferException
import com.daltabex.wifitransfer.exception.WifiTransferException
import com.daltabex.wifitransfer.listener.BooleanResultCallback
import com.daltabex.wifitransfer.listener.CancelCallback
import com.daltabex.wifitransfer.listener.FailureCallback
import com.daltabex.wifitransfer.listener.FileTransferCallback
import com.daltabex.wifitransfer.listener.ProgressCallback
import com.daltabex.wifitransfer.listener.SuccessCallback
import com.daltabex.wifitransfer.listener.WifiTransferListener
import com.daltabex.wifitransfer.model.ConnectionState
import com.daltabex.wifitransfer.model.TransferProgress
import com.daltabex.wifitransfer.model.TransferResult
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Java-friendly compatibility wrapper for [WifiTransferManager].
 *
 * Java callers can use this class instead of the Kotlin-native [WifiTransferManager]
 * to avoid suspend-function limitations. Results of the bridged suspend APIs are delivered
 * via callbacks on the main thread.
 */
object WifiTransferManagerCompat {

    private const val LOG_TAG = "WifiTransferManagerCompat"
    /**
     * Bridged results are posted here so Java callers receive them on the main thread, whatever
     * thread the coroutine finished on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Shared coroutine context for bridging async Kotlin APIs to Java callbacks
    private val bridgeJob: CompletableJob = SupervisorJob(null)
    /**
     * All async bridges launch in this one scope and share bridgeJob, rather than each call owning
     * its own job.
     */
    private val bridgeScope: CoroutineScope =
        CoroutineScope(bridgeJob + Dispatchers.IO)

    // ── Synchronous APIs ──

    /**
     * Initialize the SDK.
     *
     * @param context Application Context
     * @param config  SDK configuration. Defaults to [WifiTransferConfig.default].
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, config: WifiTransferConfig = WifiTransferConfig.default()) {
        WifiTransferManager.initialize(context, config)
    }

    /** Whether the SDK has been initialized. */
    @JvmStatic
    fun isInitialized(): Boolean = WifiTransferManager.isInitialized

    /** Current connection state. */
    @JvmStatic
    fun getConnectionState(): ConnectionState = WifiTransferManager.connectionState

    /**
     * Add a listener to receive transfer events.
     *
     * @param listener Listener to add.
     */
    @JvmStatic
    fun addListener(listener: WifiTransferListener) {
        WifiTransferManager.addListener(listener)
    }

    /**
     * Remove a previously registered listener.
     *
     * @param listener Listener to remove.
     */
    @JvmStatic
    fun removeListener(listener: WifiTransferListener) {
        WifiTransferManager.removeListener(listener)
    }

    /**
     * Clear all registered listeners.
     */
    @JvmStatic
    fun clearListeners() {
        WifiTransferManager.clearListeners()
    }

    /**
     * Release all SDK resources and cancel pending bridged operations.
     */
    @JvmStatic
    fun release() {
        // bridgeJob is the job every bridged coroutine runs under, so this call concerns every
        // launch made by this object. It runs before the manager is released.
        bridgeJob.cancelChildren()
        WifiTransferManager.release()
    }

    // ── Async APIs ──

    /**
     * Connect to the device.
     *
     * @param ssid            Device Wi-Fi SSID
     * @param password        Wi-Fi password
     * @param onSuccess       Called when connection succeeds
     * @param onFailure       Called when connection fails
     * @param onCancel        Called when connection is cancelled
     */
    @JvmStatic
    fun connect(
        ssid: String,
        password: String,
        onSuccess: SuccessCallback,
        onFailure: FailureCallback,
        onCancel: CancelCallback
    ) {
        // These callbacks are adapted directly and not routed through postToMain. The thread they
        // run on is whatever the manager uses, not necessarily main.
        WifiTransferManager.connect(
            ssid, password,
            onSuccess = { onSuccess.onSuccess() },
            onFailure = { onFailure.onFailure(it) },
            onCancel = { onCancel.onCancel() }
        )
    }

    /**
     * Connect to the specified device Wi-Fi.
     *
     * @param ssid            Device Wi-Fi SSID
     * @param password        Wi-Fi password
     * @param onSuccess       Called when connection succeeds
     * @param onFailure       Called when connection fails
     * @param onCancel        Called when connection is cancelled
     */
    @JvmStatic
    fun connectWifi(
        ssid: String,
        password: String,
        onSuccess: SuccessCallback,
        onFailure: FailureCallback,
        onCancel: CancelCallback
    ) {
        WifiTransferManager.connectWifi(
            ssid, password,
            onSuccess = { onSuccess.onSuccess() },
            onFailure = { onFailure.onFailure(it) },
            onCancel = { onCancel.onCancel() }
        )
    }

    /**
     * Connect the transfer sockets.
     *
     * @param host      Host of the file-data and command sockets
     * @param onSuccess Called when the socket connection succeeds
     * @param onFailure Called when connection fails
     */
    @JvmStatic
    fun connectSockets(
        host: String,
        onSuccess: SuccessCallback,
        onFailure: FailureCallback
    ) {
        // As with connect, callbacks are not posted through mainHandler here.
        WifiTransferManager.connectSockets(
            host,
            onSuccess = { onSuccess.onSuccess() },
            onFailure = { onFailure.onFailure(it) }
        )
    }

    /**
     * Disconnect from the current transfer session.
     */
    @JvmStatic
    fun disconnect() {
        WifiTransferManager.disconnect()
    }

    // ── Transfer APIs ──

    /**
     * Request a file from the device by name.
     *
     * @param fileName Name of the file to receive
     */
    @JvmStatic
    fun requestFile(fileName: String) {
        WifiTransferManager.requestFile(fileName)
    }

    /**
     * Cancel the currently active file transfer, if any.
     */
    @JvmStatic
    fun cancelTransfer() {
        WifiTransferManager.cancelTransfer()
    }

    /**
     * Delete a file from the device.
     *
     * @param fileName Name of the file to delete
     */
    @JvmStatic
    fun deleteFile(fileName: String) {
        WifiTransferManager.deleteFile(fileName)
    }

    // ── Wi-Fi mode ──

    /**
     * Switch to WiFi mode and report the outcome via callback instead of throwing.
     *
     * @param callback Called on main thread with `true` on success, `false` on failure.
     */
    @JvmStatic
    fun switchToWifiModeAndWait(callback: BooleanResultCallback) {
        bridgeScope.launch {
            // runCatching catches every Throwable, cancellation included, so the callback always
            // gets a value. Any failure or cancellation is reported as false.
            val result = runCatching { WifiTransferManager.switchToWifiModeAndWait() }.getOrElse {
                AilyLog.e(LOG_TAG, "switchToWifiModeAndWait failed", it)
                false
            }
            // Posting does not suspend, so delivery happens even if the result came from a caught
            // failure.
            postToMain { callback.onResult(result) }
        }
    }

    /**
     * Switch to WiFi mode without waiting for completion.
     */
    @JvmStatic
    fun switchToWifiMode() {
        WifiTransferManager.switchToWifiMode()
    }

    /**
     * Close device Wi-Fi and report the outcome via callback instead of throwing.
     *
     * @param callback Called on main thread with the result, `false` on failure.
     */
    @JvmStatic
    fun closeDeviceWifiAndWait(callback: BooleanResultCallback) {
        bridgeScope.launch {
            val result = runCatching { WifiTransferManager.closeDeviceWifiAndWait() }.getOrElse {
                AilyLog.e(LOG_TAG, "closeDeviceWifiAndWait failed", it)
                false
            }
            postToMain { callback.onResult(result) }
        }
    }

    /**
     * Close device Wi-Fi without waiting for completion.
     */
    @JvmStatic
    fun closeDeviceWifi() {
        WifiTransferManager.closeDeviceWifi()
    }

    // ── High-level file transfer ──

    /**
     * Request a file from the device and return the local file path via callback.
     *
     * @param context     Context used for the transfer
     * @param fileName    Name of the file to receive
     * @param outputDir   Output directory (may be null)
     * @param onProgress  Called during transfer for progress updates (may be null)
     * @param callback    Called on main thread with the result
     */
    @JvmStatic
    @JvmOverloads
    fun requestFileToPath(
        context: Context,
        fileName: String,
        outputDir: File? = null,
        onProgress: ProgressCallback? = null,
        callback: FileTransferCallback
    ) {
        // With callback last and two defaulted parameters, @JvmOverloads gives Java three forms:
        // (context, fileName, callback), (context, fileName, outputDir, callback) and the full
        // one.
        bridgeScope.launch {
            // A null ProgressCallback stays null, so the manager receives no progress function.
            // Progress is invoked directly, not through mainHandler, so it runs on whatever thread
            // the manager reports from.
            val progressFn: ((TransferProgress) -> Unit)? = onProgress?.let { listener ->
                { progress -> listener.onProgress(progress) }
            }
            // runTransferCatching is inline, so the block can call the suspending manager API from
            // inside this coroutine.
            val result = runTransferCatching(fileName) {
                WifiTransferManager.requestFileToPath(context, fileName, outputDir, progressFn)
            }
            deliverTransferResult(result, callback)
        }
    }

    /**
     * Resume the device's current BLE file transfer and return the local file path via callback.
     */
    @JvmStatic
    @JvmOverloads
    fun resumeCurrentBleFileToPath(
        context: Context,
        fileName: String,
        initialBytes: ByteArray,
        outputDir: File? = null,
        onProgress: ProgressCallback? = null,
        callback: FileTransferCallback
    ) {
        bridgeScope.launch {
            val progressFn: ((TransferProgress) -> Unit)? = onProgress?.let { listener ->
                { progress -> listener.onProgress(progress) }
            }
            val result = runTransferCatching(fileName) {
                WifiTransferManager.resumeCurrentBleFileToPath(
                    context,
                    fileName,
                    initialBytes,
                    outputDir,
                    progressFn
                )
            }
            deliverTransferResult(result, callback)
        }
    }

    // ── Internal helpers ──

    /**
     * Run a transfer operation, converting cancellation and unexpected exceptions
     * into [TransferResult.Failure] so the public API never throws.
     */
    private inline fun runTransferCatching(
        fileName: String,
        block: () -> TransferResult
    ): TransferResult {
        return try {
            block()
        } catch (e: CancellationException) {
            TransferResult.Failure(fileName, TransferException.TransferCancelledException())
        } catch (e: Exception) {
            AilyLog.e(
                LOG_TAG,
                "Transfer to path threw unexpectedly: $fileName",
                e
            )
            // A WifiTransferException is passed through as-is and anything else is wrapped.
            // Throwables that are not Exceptions, such as Errors, are not caught at all.
            TransferResult.Failure(
                fileName,
                (e as? WifiTransferException) ?: TransferException.DataReceiveException(e)
            )
        }
    }

    /**
     * Deliver a [TransferResult] to the [FileTransferCallback] on the main thread.
     */
    private fun deliverTransferResult(
        result: TransferResult,
        callback: FileTransferCallback
    ) {
        // Both outcomes go through the same post, so success and failure reach Java on the main
        // thread in the same way.
        postToMain {
            when (result) {
                is TransferResult.Success -> {
                    callback.onSuccess(result.filePath, result.fileSizeBytes, result.durationMs)
                }
                is TransferResult.Failure -> {
                    callback.onFailure(result.fileName, result.exception)
                }
            }
        }
    }

    /** Post a runnable block to the main thread, catching exceptions from callback code. */
    private inline fun postToMain(crossinline block: () -> Unit) {
        // A callback that throws an Exception is logged, not rethrown, so it cannot crash the main
        // looper. Errors still propagate.
        mainHandler.post {
            try {
                block()
            } catch (e: Exception) {
                AilyLog.e(LOG_TAG, "Exception in compat callback", e)
            }
        }
    }
}
