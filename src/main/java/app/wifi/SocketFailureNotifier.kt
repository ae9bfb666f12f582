/*
 * Passes a stored SocketConnectionFailedException to the given handler, typed as a
 * ConnectionException, when run is called.
 */
package app.wifi

import com.daltabex.wifitransfer.exception.ConnectionException

class SocketFailureNotifier(
    private val handler: (ConnectionException) -> Unit,
    private val exception: ConnectionException.SocketConnectionFailedException
) {
    fun run() {
        handler(exception)
    }
}
