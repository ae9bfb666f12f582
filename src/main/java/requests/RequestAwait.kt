/*
 * Turns callback-driven BLE requests into suspend calls. Each await function attaches done, fail
 * and invalid callbacks to the request and then enqueues it. The suspended coroutine is resumed
 * with a result from done, or with an exception from fail or invalid. Both functions send fail
 * statuses through the shared failure mapper, so connect and write callers catch the same
 * exception types.
 */
package requests

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.ConnectRequest
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.WriteRequest
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException

/**
 * Suspends until a Nordic request is done, without blocking a thread: it returns on success and
 * throws the library's own exceptions on failure, as its blocking await() does.
 */
object RequestAwait {
    /**
     * Cancelling the waiting coroutine calls cancelPendingConnection, so a caller that gave up
     * does not leave its connect request pending.
     */
    suspend fun awaitConnect(request: ConnectRequest): Unit = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { request.cancelPendingConnection() }
        // The callbacks are chained before enqueue(), so they are in place before the queue can
        // run the request.
        request.done { cont.resume(Unit) }
            .fail { _, status -> cont.resumeWithException(failure(request, status)) }
            .invalid { cont.resumeWithException(InvalidRequestException(request)) }
            .enqueue()
    }

    /** Returns the Data that was written. */
    suspend fun awaitWrite(request: WriteRequest): Any? = suspendCancellableCoroutine { cont ->
        var sent: Data? = null
        // The with callback stores the Data reported as sent, and done resumes with whatever was
        // stored. If with never reported anything, the result is null.
        request.with { _, data -> sent = data }
            .done { cont.resume(sent) }
            .fail { _, status -> cont.resumeWithException(failure(request, status)) }
            .invalid { cont.resumeWithException(InvalidRequestException(request)) }
            .enqueue()
    }

    /**
     * Chooses the exception for a fail status the way the blocking await() does. Disconnection and
     * Bluetooth being off get their own exception types. Every other status becomes a
     * RequestFailedException that carries the request and the raw status code.
     */
    private fun failure(request: Request, status: Int): Exception = when (status) {
        FailCallback.REASON_DEVICE_DISCONNECTED -> DeviceDisconnectedException()
        FailCallback.REASON_BLUETOOTH_DISABLED -> BluetoothDisabledException()
        else -> RequestFailedException(request, status)
    }
}
