/*
 * Passes a stored SocketConnectionTimeoutException to its handler, typed as a ConnectionException,
 * when run is called.
 */
package app.wifi

import com.daltabex.wifitransfer.exception.ConnectionException

class TimeoutNotifier(
    private val handler: (ConnectionException) -> Unit,
    private val exception: ConnectionException.SocketConnectionTimeoutException
) {
    fun run() {
        handler(exception)
    }
}
