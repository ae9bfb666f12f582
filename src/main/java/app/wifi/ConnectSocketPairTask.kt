package app.wifi

import cn.evvevia.logging.AilyLog
import com.daltabex.wifitransfer.exception.ConnectionException
import java.net.Socket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Connects the paired sockets before handing off to the success callback.
 */
internal class ConnectSocketPairTask(
    private val firstPort: Int,
    private val manager: SocketManager,
    private val host: String,
    private val connectionTimeoutMs: Int,
    private val secondPort: Int,
    private val block: (primary: Socket, secondary: Socket) -> Unit
) {
    suspend fun run() {
        AilyLog.d("WifiTransferManager", "Connecting to port $firstPort...")
        val firstSocket = manager.connectSocket(host, firstPort, connectionTimeoutMs)
        AilyLog.d("WifiTransferManager", "Port $firstPort connected, waiting 200ms...")

        // Fixed pause between the two connects; it is a cancellation point and counts toward any
        // outer timeout. The first socket is not stored yet, so it is closed when cancelled here.
        try {
            delay(200)
        } catch (e: CancellationException) {
            manager.shutdownAndClose(firstSocket)
            throw e
        }

        AilyLog.d("WifiTransferManager", "Connecting to port $secondPort...")
        // If the second connect fails, the already open first socket is closed before rethrowing,
        // so it is not left open.
        val secondSocket = try {
            manager.connectSocket(host, secondPort, connectionTimeoutMs)
        } catch (e: Exception) {
            AilyLog.e("WifiTransferManager", "Port $secondPort connection failed, closing port $firstPort", e)
            manager.shutdownAndClose(firstSocket)
            throw e
        }

        // Verify the connection status of both sockets
        if (!firstSocket.isConnected || firstSocket.isClosed) {
            manager.shutdownAndClose(secondSocket)
            throw ConnectionException.SocketConnectionFailedException(
                firstPort,
                IllegalStateException("Socket1 not properly connected")
            )
        }

        if (!secondSocket.isConnected || secondSocket.isClosed) {
            manager.shutdownAndClose(firstSocket)
            throw ConnectionException.SocketConnectionFailedException(
                secondPort,
                IllegalStateException("Socket2 not properly connected")
            )
        }

        // Stored only after both checks pass, so a failure earlier in this attempt never sets
        // these from this attempt.
        manager.primarySocket = firstSocket
        manager.secondarySocket = secondSocket

        AilyLog.i("WifiTransferManager", "Both sockets connected successfully: $firstPort, $secondPort")

        // Under an outer withTimeout, the callback's running time also counts toward that timeout.
        withContext(Dispatchers.Main) {
            SocketPairAction(block, firstSocket, secondSocket).run()
        }
    }
}
