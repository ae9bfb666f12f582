/*
 * Holds each incoming frame until delayMs after it arrived, then forwards the frames in arrival
 * order. Frames go into an unbounded channel that a single coroutine drains. Both enqueue and
 * delivery check enabled and isCurrent, and stop shuts down the flag, the channel and the
 * coroutine in that order.
 */
package app.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class JitterBuffer(
    scope: CoroutineScope,
    private val isCurrent: () -> Boolean,
    private val forward: (ByteArray) -> Unit,
    private val delayMs: Long = 80L,
) {
    private val channel = Channel<Pending>(Channel.UNLIMITED)
    @Volatile private var enabled = true
    /**
     * UNDISPATCHED starts the drain loop at once inside the constructor, up to its first
     * suspension.
     */
    private val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        for (frame in channel) {
            // A frame received at time t waits until t+80 ms. The wait is rounded up to whole
            // milliseconds, so 1.2 ms becomes 2 ms.
            val remaining = frame.receivedNs + delayMs * 1_000_000 - System.nanoTime()
            if (remaining > 0) delay((remaining + 999_999) / 1_000_000)
            // The state is checked again at delivery, because it may have changed during the wait.
            if (enabled && isCurrent()) forward(frame.bytes)
        }
    }

    fun enqueue(bytes: ByteArray) {
        // The bytes are copied so the caller can reuse its buffer.
        if (enabled && isCurrent()) channel.trySend(Pending(bytes.copyOf(), System.nanoTime()))
    }

    suspend fun stop() {
        enabled = false
        channel.cancel()
        job.cancelAndJoin()
    }

    data class Pending(val bytes: ByteArray, val receivedNs: Long)
}
