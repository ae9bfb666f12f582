/*
 * Waits on a queue for the device's reply to one command and resumes the suspended caller with
 * that reply or an error. Run as a Runnable, it polls for up to timeoutMs and always removes the
 * cmdId entry from the manager's pending map, whether a reply came, none did, or the wait was
 * interrupted.
 */
package cn.evvevia.ble

import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ResponseWaiter(
    private val queue: LinkedBlockingQueue<ByteArray>,
    private val manager: BleManager,
    private val cmdId: Byte,
    private val continuation: CancellableContinuation<ByteArray>,
    private val timeoutMs: Long,
) : Runnable {
    override fun run() {
        try {
            // This blocks the running thread for up to the command's own timeout.
            val response = queue.poll(timeoutMs, TimeUnit.MILLISECONDS)
            manager.pendingResponses.remove(cmdId)
            // An empty reply or one whose first byte differs also counts as a timeout, e.g. cmdId
            // 0x10 with a reply starting 0x11.
            if (response != null && response.isNotEmpty() && response[0] == cmdId) {
                if (continuation.isActive) continuation.resume(response)
            } else if (continuation.isActive) {
                continuation.resumeWithException(BleException.Timeout("等待 BLE 响应超时 (cmd=0x%02X)".format(cmdId)))
            }
        } catch (e: InterruptedException) {
            manager.pendingResponses.remove(cmdId)
            if (continuation.isActive) continuation.resumeWithException(e)
        }
    }
}
