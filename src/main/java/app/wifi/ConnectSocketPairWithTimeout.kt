/*
 * Connects a pair of sockets under one overall time limit and turns each failure into a
 * ConnectionException for onError, which is invoked on Dispatchers.Main. ConnectSocketPairTask
 * does both connects, stores the sockets on manager only once both pass their checks, and calls
 * the success callback. After a failure, this class closes whatever manager holds and reports a
 * port.
 */
package app.wifi

import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.exception.ConnectionException
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Establishes both sockets and invokes the success callback on the dispatcher context.
 */
internal class ConnectSocketPairWithTimeout(
    private val connectionTimeoutMs: Int,
    private val manager: SocketManager,
    private val firstPort: Int,
    private val secondPort: Int,
    private val host: String,
    private val block: (primary: Socket, secondary: Socket) -> Unit,
    private val onError: (ConnectionException) -> Unit
) {
    suspend fun run() {
        try {
            // The limit covers the whole task: both connects, the 200ms pause and the main-thread
            // success callback. Each connect also gets connectionTimeoutMs on its own.
            withTimeout(connectionTimeoutMs.toLong()) {
                ConnectSocketPairTask(
                    firstPort = firstPort,
                    manager = manager,
                    host = host,
                    connectionTimeoutMs = connectionTimeoutMs,
                    secondPort = secondPort,
                    block = block
                ).run()
            }
        } catch (e: TimeoutCancellationException) {
            AilyLog.e(
                "WifiTransferManager",
                "Socket connection timeout after ${connectionTimeoutMs}ms",
                e
            )
            manager.closeSockets(manager.primarySocket, manager.secondarySocket)
            // The port is chosen from manager.primarySocket after closeSockets: null reports
            // firstPort, otherwise secondPort.
            val failedPort = if (manager.primarySocket == null) firstPort else secondPort
            val connectionError = ConnectionException.SocketConnectionTimeoutException(failedPort)
            // Error callbacks run on the same Dispatchers.Main context as the success callback.
            withContext(Dispatchers.Main) {
                TimeoutNotifier(onError, connectionError).run()
            }
        } catch (e: ConnectionException) {
            AilyLog.e("WifiTransferManager", "Connection exception: ${e.message}", e)
            manager.closeSockets(manager.primarySocket, manager.secondarySocket)
            withContext(Dispatchers.Main) {
                ConnectionErrorNotifier(onError, e).run()
            }
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Unexpected error during socket connection", e)
            manager.closeSockets(manager.primarySocket, manager.secondarySocket)
            val failedPort = if (manager.primarySocket == null) firstPort else secondPort
            val connectionError = ConnectionException.SocketConnectionFailedException(failedPort, e)
            withContext(Dispatchers.Main) {
                SocketFailureNotifier(onError, connectionError).run()
            }
        }
    }
}
