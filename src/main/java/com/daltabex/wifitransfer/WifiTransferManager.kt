/*
 * Joins a device's access point, opens a file-data and a command socket, and drives one
 * WifiFileTransferManager session for requesting, receiving and deleting files. initialize must
 * run before connectWifi, which otherwise fails at once; connect starts the socket connection only
 * after the Wi-Fi join succeeds. The current SocketManager and session live in shared fields that
 * closeSockets tears down, and every state change or error is posted to the main thread for all
 * registered listeners. receiveToPath opens the output file through FileStorage, hands the open
 * stream to a FileReceiveCallback, and suspends until the deferred result it passed along is
 * completed.
 */
package com.daltabex.wifitransfer

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.wifi.BooleanCommandSender
import app.wifi.ConnectSocketPairWithTimeout
import app.wifi.FileReceiveCallback
import app.wifi.FileStorage
import app.wifi.SocketManager
import app.wifi.TransferEventListener
import app.wifi.WifiConnector
import app.wifi.WifiFileTransferManager
import app.wifi.switchToWifiModeTask
import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.exception.ConnectionException
import com.daltabex.wifitransfer.exception.StorageException
import com.daltabex.wifitransfer.exception.TransferException
import com.daltabex.wifitransfer.exception.WifiTransferException
import com.daltabex.wifitransfer.listener.WifiTransferListener
import com.daltabex.wifitransfer.model.ConnectionState
import com.daltabex.wifitransfer.model.TransferProgress
import com.daltabex.wifitransfer.model.TransferResult
import com.daltabex.wifitransfer.model.TransferState
import com.daltabex.wifitransfer.model.WifiCommand
import java.io.BufferedOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wi-Fi 文件传输入口：加入设备热点（WifiConnector），连接文件与命令两个 socket
 * （ConnectSocketPairWithTimeout），通过 WifiFileTransferManager 发送命令、接收文件，
 * 并在主线程把连接状态、传输状态与错误通知给 [WifiTransferListener]。
 */
object WifiTransferManager {
    private const val TAG = "WifiTransferManager"

    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write set: notifyListeners can iterate while listeners are added or removed on
     * another thread, and adding the same listener twice keeps a single entry.
     */
    private val listeners = CopyOnWriteArraySet<WifiTransferListener>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later launch; work
     * runs on the IO dispatcher unless a launch names another.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var config = WifiTransferConfig.default()
    private var wifiConnector: WifiConnector? = null
    private var socketManager: SocketManager? = null
    /**
     * Set only when a Wi-Fi join succeeds and cleared by disconnect; connectSockets uses it to
     * choose FullyConnected over SocketsConnected.
     */
    @Volatile
    private var wifiSsid: String? = null

    @Volatile
    var isInitialized: Boolean = false
        private set

    /**
     * Written only through setConnectionState, so the field changes at once while listeners hear
     * about the change later, on the main thread.
     */
    @Volatile
    var connectionState: ConnectionState = ConnectionState.Idle
        private set

    /** The session of the connected sockets; null until connectSockets succeeds. */
    @Volatile
    internal var fileTransferManager: WifiFileTransferManager? = null

    /**
     * The application context is kept, so the connector does not hold on to an Activity passed in.
     * A second call replaces the config and the connector without closing the current sockets.
     */
    fun initialize(context: Context, config: WifiTransferConfig = WifiTransferConfig.default()) {
        this.config = config
        wifiConnector = WifiConnector(context.applicationContext)
        isInitialized = true
        AilyLog.i(TAG, "Initialized, host=${config.socketHost}, ports=${config.fileDataPort}/${config.commandPort}")
        notifyListeners { it.onInitialized() }
    }

    /**
     * Listeners stay registered, and they receive Disconnected and then Idle. After this,
     * connectWifi fails until initialize runs again.
     */
    fun release() {
        disconnect()
        wifiConnector = null
        isInitialized = false
        setConnectionState(ConnectionState.Idle)
    }

    fun addListener(listener: WifiTransferListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: WifiTransferListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /** Joins the device's access point, then connects the sockets at [WifiTransferConfig.socketHost]. */
    fun connect(
        ssid: String,
        password: String,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit,
        onCancel: () -> Unit,
    ) {
        // A Wi-Fi timeout reaches onCancel rather than onFailure, while both Wi-Fi and socket
        // failures reach onFailure.
        connectWifi(ssid, password, { connectSockets(config.socketHost, onSuccess, onFailure) }, onFailure, onCancel)
    }

    /** Joins the device's access point; [onCancel] is called when the join times out. */
    fun connectWifi(
        ssid: String,
        password: String,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit,
        onCancel: () -> Unit,
    ) {
        // Fails at once, without changing state, when initialize has not run or release has
        // cleared the connector.
        val connector = wifiConnector
        if (connector == null) {
            onFailure(IllegalStateException("WifiTransferManager is not initialized"))
            return
        }
        setConnectionState(ConnectionState.ConnectingWifi)
        // Each outcome sets connectionState and notifies listeners before calling the caller's
        // callback; a timeout sets the Error state but calls onCancel.
        connector.connect(
            ssid,
            password,
            onConnected = {
                wifiSsid = ssid
                setConnectionState(ConnectionState.WifiConnected(ssid))
                notifyListeners { it.onWifiConnected(ssid) }
                onSuccess()
            },
            onFailure = { cause ->
                val error = ConnectionException.WifiConnectionFailedException(ssid, cause)
                setConnectionState(ConnectionState.Error(error))
                notifyError(error)
                onFailure(error)
            },
            onTimeout = {
                val error = ConnectionException.WifiConnectionTimeoutException(ssid)
                setConnectionState(ConnectionState.Error(error))
                notifyError(error)
                onCancel()
            },
        )
    }

    /** Connects the file-data and command sockets at [host]; the callbacks run on the main thread. */
    fun connectSockets(host: String, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        // Any earlier session and its sockets are torn down first, so repeated calls never leave
        // two socket pairs open through this object.
        closeSockets()
        val sockets = SocketManager()
        socketManager = sockets
        setConnectionState(ConnectionState.ConnectingSockets)
        scope.launch(sockets.executor.asCoroutineDispatcher()) {
            // On success the block makes the command socket the session's socket, attaches a
            // TransferEventListener and starts receivers on both sockets before publishing the
            // session. Until then, requestFile and the command methods find no session. The state
            // becomes FullyConnected when an SSID is known, otherwise SocketsConnected with both
            // flags true.
            ConnectSocketPairWithTimeout(
                config.connectionTimeoutMs,
                sockets,
                config.fileDataPort,
                config.commandPort,
                host,
                block = { fileSocket, commandSocket ->
                    val transfers = WifiFileTransferManager()
                    transfers.socket = commandSocket
                    transfers.addTransferListener(TransferEventListener())
                    transfers.startFileReceiver(fileSocket)
                    transfers.startCommandReceiver(commandSocket)
                    fileTransferManager = transfers
                    setConnectionState(wifiSsid?.let { ConnectionState.FullyConnected(it) }
                        ?: ConnectionState.SocketsConnected(fileSocketConnected = true, commandSocketConnected = true))
                    notifyListeners { it.onSocketsConnected() }
                    onSuccess()
                },
                onError = { error ->
                    setConnectionState(ConnectionState.Error(error))
                    notifyError(error)
                    onFailure(error)
                },
            ).run()
        }
    }

    /** Closes both sockets and leaves the device's access point. */
    fun disconnect() {
        // The connector is kept, so connect works again without another initialize.
        closeSockets()
        wifiConnector?.disconnect()
        wifiSsid = null
        setConnectionState(ConnectionState.Disconnected(null))
    }

    private fun closeSockets() {
        // Shutting the input first ends each receive thread's read at the end of its stream, so the
        // threads stop quietly before the sockets close.
        socketManager?.let { sockets ->
            listOf(sockets.primarySocket, sockets.secondarySocket).forEach { runCatching { it?.shutdownInput() } }
        }
        // Receivers are stopped and the session field is cleared before the SocketManager shuts
        // down.
        fileTransferManager?.let {
            it.stopFileReceiver()
            it.stopCommandReceiver()
        }
        fileTransferManager = null
        socketManager?.shutdown()
        socketManager = null
    }

    fun requestFile(fileName: String) {
        fileTransferManager?.requestFile(fileName)
    }

    fun cancelTransfer() {
        fileTransferManager?.cancelTransfer()
    }

    fun deleteFile(fileName: String) {
        fileTransferManager?.deleteFile(fileName)
    }

    fun switchToWifiMode() {
        // Fire-and-forget: the caller gets no result, while switchToWifiModeAndWait reports
        // whether the command was written.
        scope.launch { switchToWifiModeTask() }
    }

    fun closeDeviceWifi() {
        scope.launch { closeDeviceWifiAndWait() }
    }

    /** Sends 0A 01; true when the command was written. */
    suspend fun switchToWifiModeAndWait(): Boolean = sendCommand(WifiCommand.switchToWifiMode())

    /** Sends F3 00; true when the command was written. */
    suspend fun closeDeviceWifiAndWait(): Boolean = sendCommand(WifiCommand.closeWifi())

    private suspend fun sendCommand(command: WifiCommand): Boolean {
        // Returns false when no session exists; otherwise the write runs on the IO dispatcher and
        // the sender's result is returned.
        val transfers = fileTransferManager ?: return false
        return withContext(Dispatchers.IO) { BooleanCommandSender(transfers, command).send() }
    }

    /** Requests [fileName] from the device and stores it in [outputDir] (default: the app's files folder). */
    suspend fun requestFileToPath(
        context: Context,
        fileName: String,
        outputDir: File? = null,
        onProgress: ((TransferProgress) -> Unit)? = null,
    ): TransferResult = receiveToPath(context, fileName, ByteArray(0), outputDir, onProgress)

    /** Finishes the file the device was sending over BLE: [initialBytes] came over BLE, the rest comes over Wi-Fi. */
    suspend fun resumeCurrentBleFileToPath(
        context: Context,
        fileName: String,
        initialBytes: ByteArray,
        outputDir: File? = null,
        onProgress: ((TransferProgress) -> Unit)? = null,
    ): TransferResult = receiveToPath(context, fileName, initialBytes, outputDir, onProgress)

    private suspend fun receiveToPath(
        context: Context,
        fileName: String,
        initialBytes: ByteArray,
        outputDir: File?,
        onProgress: ((TransferProgress) -> Unit)?,
    ): TransferResult {
        // Without a session the result is an immediate Failure, and nothing is created on disk.
        val transfers = fileTransferManager
            ?: return TransferResult.Failure(fileName, TransferException.TransferNotInitializedException())
        // These Ref holders are the same objects passed to FileReceiveCallback, so it sees the
        // storage, stream and file set up here. The count starts at the BLE prefix length: 4096
        // initial bytes means counting resumes at 4096.
        val storage = Ref.ObjectRef<FileStorage?>()
        val stream = Ref.ObjectRef<BufferedOutputStream?>()
        val file = Ref.ObjectRef<File?>()
        val bytesReceived = Ref.LongRef().apply { element = initialBytes.size.toLong() }
        // This method only awaits it; it is completed through the callback it is handed to.
        val result = CompletableDeferred<TransferResult>()
        try {
            storage.element = FileStorage(context)
            // Order: storage, output file, stream, then the BLE prefix, so that Wi-Fi data lands
            // after it; for requestFileToPath the prefix is empty.
            file.element = storage.element!!.prepareOutputFile(fileName, outputDir)
            stream.element = storage.element!!.createOutputStream(file.element!!)
            storage.element!!.writeData(stream.element!!, initialBytes)
        } catch (e: StorageException) {
            // The stream is closed if it was opened, and the partly made file is deleted if it
            // exists. When FileStorage's constructor itself throws, both are null and nothing is
            // touched. Other exception types escape without this cleanup.
            stream.element?.let { storage.element!!.closeOutputStream(it) }
            file.element?.let { storage.element!!.deletePartialFile(it) }
            return TransferResult.Failure(fileName, e)
        }
        val startTime = System.currentTimeMillis()
        // The callback is installed before startTransfer and the request, so data that arrives
        // right after the request already has a destination.
        transfers.setStreamCallback(
            FileReceiveCallback(storage, stream, onProgress, bytesReceived, fileName, startTime, file, result)
        )
        transfers.startTransfer(fileName, initialBytes.size.toLong())
        // A request that cannot be written ends the transfer at once instead of leaving it waiting.
        if (!withContext(Dispatchers.IO) { BooleanCommandSender(transfers, WifiCommand.requestFile(fileName)).send() }) {
            transfers.cancelTransfer()
        }
        // Cancelling the calling coroutine also cancels the device transfer, and the cancellation
        // is then rethrown so that the coroutine still ends as cancelled.
        try {
            return result.await()
        } catch (e: CancellationException) {
            transfers.cancelTransfer()
            throw e
        }
    }

    internal fun notifyTransferStateChanged(state: TransferState) {
        notifyListeners { it.onTransferStateChanged(state) }
    }

    internal fun notifyError(error: WifiTransferException) {
        notifyListeners { it.onError(error) }
    }

    /**
     * The field is assigned before the event is posted, so connectionState can already show a
     * state that listeners have not yet been told about.
     */
    private fun setConnectionState(state: ConnectionState) {
        connectionState = state
        notifyListeners { it.onConnectionStateChanged(state) }
    }

    /**
     * Each event is one main-thread task that iterates the set when it runs, so listeners added
     * after posting are included. An exception from one listener is logged, and the rest still
     * run.
     */
    private fun notifyListeners(event: (WifiTransferListener) -> Unit) {
        mainHandler.post {
            for (listener in listeners) {
                try {
                    event(listener)
                } catch (e: Exception) {
                    AilyLog.e(TAG, "Error notifying listener", e)
                }
            }
        }
    }
}
