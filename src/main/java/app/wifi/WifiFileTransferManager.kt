/*
 * Tracks one file transfer across two sockets: one thread reads raw file bytes, counts them into a
 * progress record and hands each chunk to a stream callback, while another thread reads short
 * command frames that end the transfer as complete or failed by the device. File requests and
 * deletes are sent through CommandSender on the IO dispatcher, so they return before anything is
 * written. Caller threads and both receiver threads share the volatile currentProgress and
 * streamCallback. When a stream callback is set, it alone gets completion, device failure and
 * receive errors, otherwise listeners are told on the main looper. Starting either receiver first
 * stops and joins the previous thread of the same kind.
 */
package app.wifi

import android.os.Handler
import android.os.Looper
import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.exception.TransferException
import com.daltabex.wifitransfer.listener.TransferListener
import com.daltabex.wifitransfer.model.TransferProgress
import com.daltabex.wifitransfer.model.WifiCommand
import java.io.IOException
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Wi-Fi 文件传输管理器
 *
 * 管理 Wi-Fi 模组文件传输操作，包括：
 * - 文件下载请求
 * - 文件删除请求
 * - 接收文件数据
 * - 传输状态管理
 * - 传输取消
 */
internal class WifiFileTransferManager(
) {
    
    /**
     * Null means no transfer is active. Each received chunk replaces it through
     * withAdditionalBytes, and completion, device failure, receive errors and cancel set it back
     * to null.
     */
    @Volatile
    private var currentProgress: TransferProgress? = null
    /**
     * When non-null, this callback gets every data chunk and the final outcome, and listeners then
     * get no completed or failed event. In this class only cancelTransfer clears it.
     */
    @Volatile
    private var streamCallback: TransferCallback? = null  // Store the stream write callback
    /**
     * A copy-on-write set lets the main thread iterate while other threads add listeners. Adding
     * the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<TransferListener>()
    /**
     * Every listener notification is posted through this handler, so listeners run on the main
     * thread in the order events were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // 运行时管理的 Socket 引用
    @Volatile
    internal var socket: Socket? = null
    
    // 文件接收线程相关
    @Volatile
    private var fileReceiveThread: Thread? = null
    /**
     * The loop checks this flag only between reads, so clearing it takes effect once a blocking
     * read returns. It also silences error reporting for failures that happen after a stop.
     */
    @Volatile
    private var fileReceiveRunning = false
    
    // Command socket 接收线程相关
    @Volatile
    private var commandReceiveThread: Thread? = null
    /**
     * Works like fileReceiveRunning, but only gates the command loop and its error logging.
     */
    @Volatile
    private var commandReceiveRunning = false
    
    // ========== 公共接口方法 ==========


    /**
     * 请求文件
     */
    fun requestFile(fileName: String) {
        // An empty name returns at once: nothing is sent and no listener is notified.
        if (fileName.isEmpty()) {
            AilyLog.w(TAG, "Request file called with empty file name")
            return
        }
        
        try {
            // Only building the command and launching the coroutine run inside this try. The
            // actual send happens later on an IO thread, so the log below records a queued request
            // rather than a delivered one.
            val command = WifiCommand.requestFile(fileName)
            // Each call makes its own scope on Dispatchers.IO, and nothing in this class keeps or
            // cancels it.
            CoroutineScope(Dispatchers.IO).launch {
                CommandSender(this@WifiFileTransferManager, command).send()
            }
            AilyLog.i(TAG, "File request sent: $fileName")
        } catch (e: Exception) {
            AilyLog.e(TAG, "Failed to request file: $fileName", e)
            // If the command cannot be built, listeners get an ended event instead of a failed
            // one.
            postTransferEnded()
        }
    }
    /**
     * 删除文件
     *
     * @param fileName 要删除的文件名
     */
    fun deleteFile(fileName: String) {
        if (fileName.isEmpty()) {
            AilyLog.w(TAG, "Delete file called with empty file name")
            return
        }
        
        try {
            // Mirrors requestFile: same empty-name guard, same asynchronous send and same ended
            // event on failure.
            val command = WifiCommand.deleteFile(fileName)
            CoroutineScope(Dispatchers.IO).launch {
                CommandSender(this@WifiFileTransferManager, command).send()
            }
            AilyLog.i(TAG, "File delete command sent: $fileName")
        } catch (e: Exception) {
            AilyLog.e(TAG, "Failed to delete file: $fileName", e)
            postTransferEnded()
        }
    }
    /**
     * 取消当前传输
     */
    fun cancelTransfer() {
        val progress = currentProgress
        // With neither progress nor a callback there is nothing to cancel, and no event is posted.
        if (progress == null && streamCallback == null) {
            AilyLog.d(TAG, "No active transfer to cancel")
            return
        }
        
        // The fallback name is only used for the log line.
        val fileName = progress?.fileName ?: "unknown"
        AilyLog.i(TAG, "Cancelling transfer: $fileName")
        
        // Notify stream write callback of cancellation
        val callback = streamCallback
        if (callback != null) {
            // The callback is cleared before it is notified. Chunks that arrive after this are no
            // longer routed to it, and the receive loop posts a reset event for them instead.
            streamCallback = null
            currentProgress = null
            try {
                val cancellationException = TransferException.TransferCancelledException()
                // The callback learns of the cancel as an error carrying
                // TransferCancelledException.
                callback.onTransferError(cancellationException)
            } catch (e: Exception) {
                AilyLog.e(TAG, "Error notifying transfer cancellation", e)
            }
        }
        
        // Clear progress and notify listeners
        currentProgress = null
        // Listeners hear about the cancel only if progress existed, so cancelling a callback-only
        // transfer sends them nothing.
        if (progress != null) {
            postTransferCancelled(progress.fileName)
        }
        
        AilyLog.i(TAG, "Transfer cancelled, ready for new transfer")
    }

    /**
     * 开始一次新的传输，记录初始进度并通知监听器
     *
     * @param fileName 文件名
     * @param initialBytes 已接收的字节数
     */
    fun startTransfer(fileName: String, initialBytes: Long) {
        // Replaces any current progress. For example, resuming at 4096 bytes posts started and
        // then progress with 4096, while starting at 0 posts only started.
        currentProgress = TransferProgress(fileName, initialBytes, System.currentTimeMillis())
        postTransferStarted(fileName)
        if (initialBytes > 0L) {
            postProgress(currentProgress!!)
        }
    }
    
    /**
     * 添加传输事件监听器
     *
     * @param listener 要添加的监听器
     */
    fun addTransferListener(listener: TransferEventListener) {
        // The set ignores duplicates, so the logged count only grows for new listeners.
        listeners.add(listener)
        AilyLog.d(TAG, "Transfer listener added. Total listeners: ${listeners.size}")
    }
    
    // ========== 数据读取 ==========
    
    /**
     * 设置流式写入回调
     * 
     * @param callback 流式写入回调接口
     */
    fun setStreamCallback(callback: TransferCallback) {
        // Setting a callback switches where data chunks and the final outcome go, as described for
        // streamCallback.
        streamCallback = callback
    }
    
    // ========== 文件接收线程 ==========
    
    /**
     * 启动文件 socket 接收线程
     */
    fun startFileReceiver(socket: Socket) {
        // 先停止旧的线程（如果存在）
        stopFileReceiver()
        
        // The flag is set before the thread starts, so the loop's first check sees true.
        fileReceiveRunning = true
        fileReceiveThread = Thread {
            fileReceiveLoop(socket)
        }.apply {
            name = "FileReceiveThread-$PORT_FILE_RECEIVE"  // 3005
            // A daemon thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }
    
    /**
     * 停止文件 socket 接收线程
     */
    fun stopFileReceiver() {
        // Clears the flag and waits up to 2000 ms. A thread still blocked in read after that only
        // produces a warning, and its reference is dropped anyway.
        fileReceiveRunning = false
        fileReceiveThread?.let { thread ->
            try {
                thread.join(2000)
                if (thread.isAlive) {
                    AilyLog.w(TAG, "File receive thread did not terminate gracefully")
                }
            } catch (e: InterruptedException) {
                AilyLog.w(TAG, "Interrupted while waiting for file receive thread", e)
                // Restores the caller's interrupt status after the interrupted join.
                Thread.currentThread().interrupt()
            }
        }
        fileReceiveThread = null
    }
    
    /**
     * 文件 socket 接收循环
     * 持续监听 3005 socket，将数据交给流式写入回调并更新进度
     */
    private fun fileReceiveLoop(socket: Socket) {
        AilyLog.i(TAG, "File receive thread started")
        
        // Each read delivers at most 16384 bytes, and this buffer is reused on every read.
        val buffer = ByteArray(16384)
        
        try {
            val inputStream = socket.getInputStream()
            
            while (fileReceiveRunning && !socket.isClosed) {
                try {
                    val bytesRead = inputStream.read(buffer)
                    
                    if (bytesRead > 0) {
                        // The chunk is copied because the next read overwrites the buffer while
                        // the callback may still hold the array.
                        val data = buffer.copyOf(bytesRead)
                        // Progress is counted before delivery, so bytes the callback then rejects
                        // are already included in the total.
                        onBytesReceived(bytesRead)
                        
                        val callback = streamCallback
                        if (callback != null) {
                            try {
                                callback.onDataReceived(data)
                            } catch (e: Exception) {
                                AilyLog.e(TAG, "Error in stream write callback", e)
                                callback.onTransferError(e)
                                break
                            }
                        } else {
                            // Without a callback, the chunk is counted but not stored, and a reset
                            // event is posted for each such chunk.
                            postTransferReset()
                        }
                    } else if (bytesRead == -1) {
                        // A result of -1 means end of stream: the loop exits without notifying
                        // anyone. A result of 0 just loops again.
                        AilyLog.i(TAG, "File receive stream ended")
                        break
                    }
                } catch (e: SocketException) {
                    // SocketException is caught before IOException because it is a subclass. An
                    // error after the flag was cleared is treated as part of stopping and is not
                    // reported.
                    if (fileReceiveRunning) {
                        AilyLog.e(TAG, "Socket exception in file receive", e)
                        handleReceiveError(e)
                    }
                    break
                } catch (e: IOException) {
                    if (fileReceiveRunning) {
                        AilyLog.e(TAG, "IO exception in file receive", e)
                        handleReceiveError(e)
                    }
                    break
                }
            }
        } catch (e: Exception) {
            if (fileReceiveRunning) {
                AilyLog.e(TAG, "Unexpected exception in file receive", e)
                handleReceiveError(e)
            }
        } finally {
            AilyLog.i(TAG, "File receive thread stopped")
        }
    }
    
    /**
     * 累加已接收字节数；没有进行中的传输时以 "unknown" 开始一次新的传输
     */
    private fun onBytesReceived(bytesRead: Int) {
        // Example: with 1000 bytes already counted and a read of 16384, progress becomes 17384 and
        // is posted. With no progress, the first chunk starts a transfer named "unknown", and
        // started is posted before progress.
        val progress = currentProgress
        if (progress != null) {
            currentProgress = progress.withAdditionalBytes(bytesRead)
            postProgress(currentProgress!!)
            return
        }
        
        val newProgress = TransferProgress("unknown", bytesRead.toLong(), System.currentTimeMillis())
        currentProgress = newProgress
        postTransferStarted(newProgress.fileName)
        postProgress(newProgress)
    }
    
    /**
     * 处理文件接收错误
     */
    private fun handleReceiveError(e: Exception) {
        val progress = currentProgress
        // Socket errors become SocketClosedException for the file port, and every other failure is
        // wrapped in DataReceiveException.
        val transferException = when (e) {
            is SocketException -> TransferException.SocketClosedException(PORT_FILE_RECEIVE)
            is IOException -> TransferException.DataReceiveException(e)
            else -> TransferException.DataReceiveException(e)
        }
        AilyLog.e(TAG, "File receive error", transferException)
        // Progress is cleared before anyone is notified, so a later chunk starts a new "unknown"
        // transfer.
        currentProgress = null
        
        val callback = streamCallback
        if (callback != null) {
            try {
                callback.onTransferError(transferException)
            } catch (e2: Exception) {
                AilyLog.e(TAG, "Error in stream write callback onTransferError", e2)
            }
            // When a callback exists, it alone gets the error and listeners are not told.
            return
        }
        
        // Both events go through the same handler, so listeners see ended before failed.
        postTransferEnded()
        postTransferFailed(progress?.fileName, transferException)
    }
    
    // ========== 命令接收线程 ==========
    
    /**
     * 启动命令 socket 接收线程
     */
    fun startCommandReceiver(socket: Socket) {
        // 先停止旧的线程（如果存在）
        stopCommandReceiver()
        
        commandReceiveRunning = true
        commandReceiveThread = Thread {
            commandReceiveLoop(socket)
        }.apply {
            name = "CmdReceiveThread-$PORT_COMMAND"  // 3006
            isDaemon = true
            start()
        }
    }
    
    /**
     * 停止命令 socket 接收线程
     */
    fun stopCommandReceiver() {
        commandReceiveRunning = false
        commandReceiveThread?.let { thread ->
            try {
                thread.join(2000)
                if (thread.isAlive) {
                    AilyLog.w(TAG, "Command receive thread did not terminate gracefully")
                }
            } catch (e: InterruptedException) {
                AilyLog.w(TAG, "Interrupted while waiting for command receive thread", e)
                Thread.currentThread().interrupt()
            }
        }
        commandReceiveThread = null
    }
    
    /**
     * 命令 socket 接收循环
     * 持续监听 3006 socket，转发接收的数据
     */
    private fun commandReceiveLoop(socket: Socket) {
        AilyLog.i(TAG, "Command receive thread started")
        
        // Each read is parsed as one command on its own. Two frames in one read, or a frame split
        // across reads, are handled read by read.
        val buffer = ByteArray(1024)
        
        try {
            val inputStream = socket.getInputStream()
            
            while (commandReceiveRunning && !socket.isClosed) {
                try {
                    val bytesRead = inputStream.read(buffer)
                    
                    if (bytesRead > 0) {
                        val data = buffer.copyOf(bytesRead)
                        // Logs the raw bytes of the read in the same hex format toHexString
                        // produces.
                        AilyLog.d(TAG, "Command received from 3006: ${toHexString(data)}")
                        
                        // 解析命令以处理传输完成信号
                        handleCommand(data)
                    } else if (bytesRead == -1) {
                        AilyLog.i(TAG, "Command receive stream ended")
                        break
                    }
                } catch (e: SocketException) {
                    // Errors on the command socket are only logged and do not change transfer
                    // state.
                    if (commandReceiveRunning) {
                        AilyLog.e(TAG, "Socket exception in command receive", e)
                    }
                    break
                } catch (e: IOException) {
                    if (commandReceiveRunning) {
                        AilyLog.e(TAG, "IO exception in command receive", e)
                    }
                    break
                }
            }
        } catch (e: Exception) {
            if (commandReceiveRunning) {
                AilyLog.e(TAG, "Unexpected exception in command receive", e)
            }
        } finally {
            AilyLog.i(TAG, "Command receive thread stopped")
        }
    }
    
    /**
     * 处理接收到的命令（将 ASCII 转换为 hex/bytes 格式）
     * 处理传输完成、成功和失败信号
     */
    private fun handleCommand(data: ByteArray) {
        // A read containing the byte 0x20 is passed through HexCodec.fromHex, and any other read
        // is used as raw bytes. Only the first two bytes are then matched. Any exception here is
        // logged and swallowed, so the command loop keeps running.
        try {
            // 首先将 ASCII 转换为 bytes（如果需要）
            val bytes = if (data.contains(0x20)) {  // 包含空格，说明是 ASCII 格式
                // 转换 ASCII 到 bytes
                HexCodec.fromHex(data)
            } else {
                // 已经是 bytes 格式
                data
            }
            
            // 检查传输完成信号 (0x04 0x02)
            if (bytes.size >= 2 && bytes[0] == 0x04.toByte() && bytes[1] == 0x02.toByte()) {
                AilyLog.i(TAG, "Received file transfer complete command (0x04 0x02)")
                handleTransferComplete()
                return
            }
            
            // 检查文件上传成功信号 (0x34 0x32)
            if (bytes.size >= 2 && bytes[0] == WifiCommand.CMD_FILE_END_PRIMARY && bytes[1] == 0x32.toByte()) {
                // This signal and the one above lead to the same completion handling.
                AilyLog.i(TAG, "Received file upload success command (0x34 0x32)")
                handleTransferComplete()
                return
            }
            
            // 检查文件上传失败信号 (0x34 0x30)
            if (bytes.size >= 2 && bytes[0] == WifiCommand.CMD_FILE_END_PRIMARY && bytes[1] == 0x30.toByte()) {
                AilyLog.i(TAG, "Received file upload failed command (0x34 0x30)")
                // This signal ends the transfer as failed on the device side.
                handleDeviceFailure()
                return
            }


            // Unmatched commands are logged from the original read, not the converted bytes.
            AilyLog.d(TAG, "Received unknown command: ${data.joinToString(" ") { 
                "%02X".format(it)
            }}")
        } catch (e: Exception) {
            AilyLog.e(TAG, "Error handling command", e)
        }
    }
    
    /**
     * 处理来自设备的失败信号
     * 在收到 0x34 0x30 失败响应时结束传输并通知失败
     */
    private fun handleDeviceFailure() {
        // Progress is cleared first. Listeners get a null file name when no transfer was active,
        // while the log shows "unknown".
        val progress = currentProgress
        currentProgress = null
        
        // 创建设备传输失败异常
        val transferException = TransferException.DeviceTransferFailedException("34 30")
        
        val fileName = progress?.fileName ?: "unknown"
        AilyLog.e(TAG, "File transfer failed by device: $fileName, response=34 30", transferException)
        
        // 通知流式写入回调失败
        val callback = streamCallback
        // A set callback alone receives the device failure, and the method returns without posting
        // to listeners.
        if (callback != null) {
            try {
                callback.onTransferError(transferException)
            } catch (e: Exception) {
                AilyLog.e(TAG, "Error in stream write callback onTransferError", e)
            }
            return
        }
        

        // 清除状态并通知监听器失败
        postTransferEnded()
        postTransferFailed(progress?.fileName, transferException)
    }
    
    /**
     * 处理传输完成信号
     * 在接收到完成信号时调用 onTransferComplete 回调
     */
    private fun handleTransferComplete() {
        // Elapsed time is measured from the start time in the progress record. For example, a
        // start at 10000 ms and completion at 12500 ms gives 2500 ms.
        val progress = currentProgress
        
        if (progress != null) {
            val totalBytes = progress.bytesReceived
            val elapsedMs = System.currentTimeMillis() - progress.startTimeMs
            
            AilyLog.i(TAG, "File transfer completed: ${progress.fileName}, " +
                    "$totalBytes bytes, ${elapsedMs}ms")
            
            currentProgress = null
            
            // 通知流式写入回调完成
            val callback = streamCallback
            // With a callback set, only it is told of completion. Otherwise listeners get the file
            // name, total bytes and elapsed time.
            if (callback != null) {
                try {
                    callback.onTransferComplete()
                } catch (e: Exception) {
                    AilyLog.e(TAG, "Error in stream write callback onTransferComplete", e)
                }
                return
            }
            
            // 通知监听器完成
            postTransferCompleted(progress.fileName, totalBytes, elapsedMs)
        } else {
            // Without progress, the signal is only logged, and neither the callback nor the
            // listeners are told.
            AilyLog.w(TAG, "Received file transfer end but no active transfer")
        }
    }
    
    // ========== 主线程通知 ==========
    
    private fun postTransferStarted(fileName: String) {
        // Each post helper queues one notify call on the main looper, so the notification runs
        // after the calling thread moves on.
        mainHandler.post {
            notifyTransferStarted(fileName)
        }
    }
    
    private fun postProgress(progress: TransferProgress) {
        mainHandler.post {
            notifyTransferProgress(progress)
        }
    }
    
    private fun postTransferCompleted(fileName: String, totalBytes: Long, elapsedMs: Long) {
        mainHandler.post {
            notifyTransferCompleted(fileName, totalBytes, elapsedMs)
        }
    }
    
    private fun postTransferCancelled(fileName: String?) {
        mainHandler.post {
            notifyTransferCancelled(fileName)
        }
    }
    
    private fun postTransferFailed(fileName: String?, error: TransferException) {
        mainHandler.post {
            notifyTransferFailed(fileName, error)
        }
    }
    
    /**
     * Internal visibility lets other classes in the module post the ended event, as requestFile
     * and deleteFile do on failure.
     */
    internal fun postTransferEnded() {
        mainHandler.post {
            notifyTransferEnded()
        }
    }
    
    private fun postTransferReset() {
        mainHandler.post {
            notifyTransferReset()
        }
    }
    
    // ========== 监听器通知 ==========
    
    private fun notifyTransferStarted(fileName: String) {
        // Each listener call is wrapped separately, so one throwing listener does not stop the
        // rest from being notified.
        for (listener in listeners) {
            try {
                listener.onTransferStarted(fileName)
            } catch (e: Exception) {
                AilyLog.e(TAG, "Error notifying listener", e)
            }
        }
    }
    
    private fun notifyTransferProgress(progress: TransferProgress) {
        for (listener in listeners) {
            try {
                listener.onTransferProgress(progress)
            } catch (e: Exception) {
                AilyLog.e(TAG, "Error notifying listener", e)
            }
        }
    }
    
    private fun notifyTransferCompleted(fileName: String, totalBytes: Long, elapsedMs: Long) {
        for (listener in listeners) {
            try {
                listener.onTransferCompleted(fileName, totalBytes, elapsedMs)
            } catch (e: Exception) {
                AilyLog.e(TAG, "Error notifying listener", e)
            }
        }
    }
    
    private fun notifyTransferCancelled(fileName: String?) {
        for (listener in listeners) {
            try {
                listener.onTransferCancelled(fileName)
            } catch (e: Exception) {
                AilyLog.e(TAG, "Error notifying listener", e)
            }
        }
    }
    
    private fun notifyTransferFailed(fileName: String?, error: TransferException) {
        for (listener in listeners) {
            try {
                listener.onTransferFailed(fileName, error)
            } catch (e: Exception) {
                AilyLog.e(TAG, "Error notifying listener", e)
            }
        }
    }
    
    private fun notifyTransferEnded() {
        for (listener in listeners) {
        }
    }
    
    private fun notifyTransferReset() {
        for (listener in listeners) {
        }
    }
    
    companion object {
        /**
         * Log tag shared by every log line in this class.
         */
        private const val TAG = "WifiTransferManager"

        /**
         * 将字节数组格式化为以空格分隔的十六进制字符串
         */
        internal fun toHexString(data: ByteArray): String =
            data.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        /**
         * In this class, these ports appear only in receiver thread names and, for the file port,
         * in SocketClosedException.
         */
        private const val PORT_FILE_RECEIVE = 3005
        private const val PORT_COMMAND = 3006
    }

}
