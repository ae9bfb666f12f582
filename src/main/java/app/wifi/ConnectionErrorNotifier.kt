/*
 * Passes a stored ConnectionException to its handler when run is called.
 */
package app.wifi

import com.daltabex.wifitransfer.exception.ConnectionException

class ConnectionErrorNotifier(
    private val handler: (ConnectionException) -> Unit,
    private val exception: ConnectionException
) {
    fun run() {
        handler(exception)
    }
}
