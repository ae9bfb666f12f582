/*
 * Opens TCP client sockets with a connect timeout and closes them by half-closing input and output
 * before the final close. Two volatile slots hold the current sockets so that other threads see
 * updates. shutdown closes both sockets, nulls the slots, then stops the single daemon worker
 * thread. Connection failures come out as ConnectionException subtypes that carry the port.
 */
package app.wifi

import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.exception.ConnectionException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 管理 Socket 连接的生命周期，包括连接建立和优雅关闭
 *
 * 封装所有 Socket 相关的操作，支持主/从 Socket 的管理
 */
internal class SocketManager {

    @Volatile
    var primarySocket: Socket? = null

    @Volatile
    var secondarySocket: Socket? = null

    /**
     * With one thread, tasks run in the order they were submitted. Because the thread is a daemon,
     * it does not keep the JVM from exiting.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "SocketConnectionThread").apply {
            isDaemon = true
        }
    }

    /**
     * 关闭所有 Socket 和执行器
     */
    fun shutdown() {
        AilyLog.d("WifiTransferManager", "Shutting down SocketManager...")
        // 关闭 Socket
        closeSockets(primarySocket, secondarySocket)
        primarySocket = null
        secondarySocket = null

        // 关闭执行器
        try {
            // The executor is stopped only after the sockets are closed, so a task blocked on
            // socket I/O gets an exception from the close and can finish within the five-second
            // wait. After that wait, shutdownNow interrupts whatever is still running.
            executor.shutdown()
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            AilyLog.w("WifiTransferManager", "Interrupted while shutting down connection executor", e)
            executor.shutdownNow()
            // Restores the interrupt flag so the caller can still see that this thread was
            // interrupted.
            Thread.currentThread().interrupt()
        }
        AilyLog.i("WifiTransferManager", "SocketManager shutdown complete")
    }

    /**
     * 连接到 Socket 并返回套接字
     *
     * @param host 目标主机
     * @param port 目标端口
     * @param timeout 超时时间（毫秒）
     * @return 连接成功的 Socket
     * @throws ConnectionException 连接失败或超时时抛出
     */
    @Throws(ConnectionException.SocketConnectionFailedException::class,
        ConnectionException.SocketConnectionTimeoutException::class)
    fun connectSocket(host: String, port: Int, timeout: Int): Socket {
        // SocketTimeoutException is caught before the general handler because it is also an
        // Exception. Any other failure becomes SocketConnectionFailedException with the cause
        // attached, for example an unresolved host or a port outside 0 to 65535 that
        // InetSocketAddress rejects. A timeout of 0 waits without limit.
        return try {
            Socket().apply {
                connect(InetSocketAddress(host, port), timeout)
            }
        } catch (e: SocketTimeoutException) {
            throw ConnectionException.SocketConnectionTimeoutException(
                port
            )
        } catch (e: Exception) {
            throw ConnectionException.SocketConnectionFailedException(
                port,
                e
            )
        }
    }

    /**
     * 优雅关闭 Socket：先关闭输入/输出流，再关闭 Socket
     *
     * @param socket 要关闭的 Socket（可为 null）
     */
    fun shutdownAndClose(socket: Socket?) {
        if (socket != null) {
            try {
                // Half-closing needs a socket that is open and connected. Each direction is tried
                // on its own, so a failure in one skips neither the other nor the final close.
                if (!socket.isClosed && socket.isConnected) {
                    try {
                        socket.shutdownInput()
                    } catch (e: Exception) {
                        AilyLog.w("WifiTransferManager", "Error shutting down socket input", e)
                    }
                    try {
                        socket.shutdownOutput()
                    } catch (e: Exception) {
                        AilyLog.w("WifiTransferManager", "Error shutting down socket output", e)

                    }
                }
            } catch (e: Exception) {
                AilyLog.w("WifiTransferManager", "Error during socket graceful shutdown", e)
            }

            try {
                if (!socket.isClosed) {
                    socket.close()
                }
            } catch (e: Exception) {
                AilyLog.w("WifiTransferManager", "Error closing socket", e)
            }
        }
    }

    /**
     * 关闭多个 Socket
     *
     * @param sockets 要关闭的 Socket 列表
     */
    fun closeSockets(vararg sockets: Socket?) {
        sockets.forEach { shutdownAndClose(it) }
    }
}
