/*
 * Hands out at most one permit at a time and never waits. acquire either wraps the single-slot
 * semaphore in a permit or throws at once. Closing that permit frees the slot for the next caller.
 * The companion instance lets callers share one gate.
 */
package app.device

import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 单槽排斥闸门：同一时刻只发放一个许可，占用时立即抛出 [GateBusyException]。
 */
class ExclusiveGate {
    private val semaphore = Semaphore(1)

    fun acquire(): GatePermit {
        if (semaphore.tryAcquire()) {
            return GatePermit(semaphore)
        }
        throw GateBusyException()
    }

    /**
     * 许可；重复 close 只释放一次。
     */
    class GatePermit(
        private val semaphore: Semaphore
    ) : AutoCloseable {
        private val closed = AtomicBoolean(false)

        override fun close() {
            if (closed.compareAndSet(false, true)) {
                semaphore.release()
            }
        }
    }

    companion object {
        val instance: ExclusiveGate = ExclusiveGate()
    }
}
