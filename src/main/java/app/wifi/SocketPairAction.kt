package app.wifi

import java.net.Socket

/**
 * Runs the connected callback for sockets on the dispatcher context.
 */
class SocketPairAction(
    private val action: (primary: Socket, secondary: Socket) -> Unit,
    private val primarySocket: Socket,
    private val secondarySocket: Socket
) {
    /**
     * Exceptions thrown by action propagate unchanged to the caller.
     */
    fun run() {
        action(primarySocket, secondarySocket)
    }
}
