/*
 * Tracks recorder backends whose connections are being shut down, holding at most two tickets, and
 * runs each shutdown as a coroutine that calls closeConnections up to three times. acquire reuses
 * or creates a ticket under the shared lock and then starts its cleanup. launchCleanup and
 * cleanupAll restart cleanup only for listed, unclosed tickets with no running job. A ticket
 * leaves the list only after a successful close; until then its tags hold the last failure label.
 */
package app.device

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * 封装录制器的退役过程。
 */
class ConnectionRetirement {

    private val lock = Any()
    private val tickets = ArrayList<Ticket>()
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())

    /**
     * 记录彻底退役结果。
     */
    class Ticket(
        val driver: RecorderBackend,
        val dispatcher: CoroutineDispatcher,
        val backoff: suspend (Int) -> Unit
    ) {
        /** 是否已彻底退役。 */
        @Volatile var closed: Boolean = false
        /** 阻塞标签。 */
        @Volatile var tags: List<String> = listOf("gatt_cleanup_pending")

        // The current cleanup coroutine, assigned under the lock and replaced only once it has
        // completed.
        @Volatile var job: Job? = null

        // Suspends until the current cleanup job ends, then reports whether any attempt succeeded.
        suspend fun awaitCleanup(): Boolean {
            job?.join()
            return closed
        }
    }

    /**
     * 是否允许继续排队进入退役流程。
     */
    fun hasCapacity(): Boolean {
        synchronized(lock) {
            // acquire enforces the same limit of two.
            return tickets.size < 2
        }
    }

    fun acquire(
        driver: RecorderBackend,
        dispatcher: CoroutineDispatcher,
        backoff: suspend (Int) -> Unit
    ): Ticket? {
        val ticket: Ticket
        synchronized(lock) {
            // Matched by identity, so one driver never holds two tickets.
            val existing = tickets.firstOrNull { it.driver === driver }
            if (existing != null) {
                ticket = existing
            } else {
                // When full, every pending ticket is nudged to retry, which may free a slot, and
                // the new driver gets null.
                if (tickets.size >= 2) {
                    for (t in tickets.toList()) launchCleanup(t)
                    return null
                }
                ticket = Ticket(driver, dispatcher, backoff)
                tickets.add(ticket)
            }
        }
        // Runs outside the lock; launchCleanup skips the launch if a job is still running.
        launchCleanup(ticket)
        return ticket
    }

    fun launchCleanup(ticket: Ticket) {
        var job: Job? = null
        synchronized(lock) {
            // Removed or closed tickets are ignored, so a finished ticket is never restarted.
            if (tickets.contains(ticket).not() || ticket.closed) return
            val current = ticket.job
            // 仅在没有进行中的清理任务时才启动新的任务
            if (current == null || current.isCompleted) {
                ticket.tags = listOf("gatt_cleanup_pending")
                // Created lazily so ticket.job is assigned under the lock before the body can run;
                // it is started below, after the lock is released.
                job = scope.launch(ticket.dispatcher, CoroutineStart.LAZY) {
                    var label = "gatt_client_unconfirmed"
                    try {
                        for (attempt in 1..3) {
                            var ok = false
                            try {
                                // A run longer than 5000 ms throws TimeoutCancellationException,
                                // which is caught ahead of the general Exception handler that
                                // would also match it.
                                ok = withTimeout(5000L) {
                                    ticket.driver.closeConnections()
                                }
                                if (ok) {
                                    ticket.closed = true
                                    ticket.tags = emptyList()
                                } else {
                                    label = "gatt_client_unconfirmed"
                                }
                            } catch (e: TimeoutCancellationException) {
                                label = "gatt_close_timeout"
                            } catch (e: Exception) {
                                label = "gatt_close_failed"
                                AppLogger.logWarning("RecorderRetirement", e) {
                                    retryMessage(attempt)
                                }
                            }
                            if (ok) break
                            // Backoff runs only between tries, after attempts 1 and 2.
                            if (attempt < 3) ticket.backoff(attempt)
                        }
                    } finally {
                        // Also runs on cancellation; three timeouts leave tags as
                        // ["gatt_close_timeout"].
                        if (ticket.closed) {
                            synchronized(lock) { tickets.remove(ticket) }
                        } else {
                            ticket.tags = listOf(label)
                        }
                    }
                }
                ticket.job = job
            }
        }
        job?.start()
    }

    fun cleanupAll() {
        val snapshot: List<Ticket>
        // Copied so launchCleanup can take the lock for each ticket.
        synchronized(lock) { snapshot = tickets.toList() }
        for (ticket in snapshot) launchCleanup(ticket)
    }

    private fun retryMessage(attempt: Int): String {
        return "后台客户端关闭失败，第 $attempt 次尝试"
    }

    companion object {
        /**
         * One shared instance for the whole process.
         */
        private val instance = ConnectionRetirement()
        fun getInstance(): ConnectionRetirement = instance
    }
}
