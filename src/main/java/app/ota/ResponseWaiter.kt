/*
 * Blocks a worker thread that polls a queue of incoming byte arrays until one satisfies the
 * predicate, the deadline passes, or the thread is interrupted, then completes a suspended
 * coroutine. A matching array resumes the continuation with that array, while interruption or
 * timeout resumes it with the exception. Every exit first removes the command's entry from the
 * manager's pending responses. Arrays that fail the predicate are logged and dropped from the
 * queue, not put back.
 */
package app.ota

import cn.evvevia.logging.AilyLog
import com.evvevia.ota.OtaTransferManager
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

    // 等待线程：阻塞轮询队列，收到匹配数据 → resume
    class ResponseWaiter(
        private val timeoutMillis: Long,
        private val responseQueue: LinkedBlockingQueue<ByteArray>,
        private val commandName: String,
        private val predicate: (ByteArray) -> Boolean,
        private val manager: OtaTransferManager,
        private val commandCode: Byte,
        private val continuation: CancellableContinuation<ByteArray>,
    ) : Runnable {
        override fun run() {
            var pollCount = 0
            val deadline = System.currentTimeMillis() + timeoutMillis

            while (System.currentTimeMillis() < deadline) {
                // Recomputed on each pass, so poll waits only for what is left of one overall
                // timeout; the check covers a deadline crossed since the loop test.
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break

                try {
                    val response = responseQueue.poll(remaining, TimeUnit.MILLISECONDS)
                    if (response != null) {
                        AilyLog.d("OtaTransferManager", "awaitResponse: 队列收到数据 ${response.toHexString()}")
                        if (predicate(response)) {
                            // ✅ 匹配 → 清理等待器并 resume
                            manager.pendingResponses.remove(commandCode)
                            // Resume only while the continuation is active, so one already
                            // cancelled or completed is left alone.
                            if (continuation.isActive) {
                                continuation.resume(response)
                            }
                            return
                        }
                        AilyLog.d("OtaTransferManager", "awaitResponse: 数据不满足 predicate，继续等待")
                    } else {
                        pollCount++
                        if (pollCount % 50 == 0) {
                            AilyLog.d("OtaTransferManager",
                                "awaitResponse: 仍在等待 $commandName, 已轮询${pollCount}次, 剩余${remaining}ms")
                        }
                    }
                } catch (e: InterruptedException) {
                    // If the thread is interrupted while waiting, the interruption is handed to
                    // the caller as the failure.
                    manager.pendingResponses.remove(commandCode)
                    if (continuation.isActive) {
                        continuation.resumeWithException(e)
                    }
                    return
                }
            }

            // ⏰ 超时
            manager.pendingResponses.remove(commandCode)
            AilyLog.e("OtaTransferManager",
                "awaitResponse: 超时! commandCode=$commandName, 等待了${timeoutMillis}ms")
            val timeout = TimeoutException("等待 BLE 响应超时 (commandCode=$commandName)")
            AilyLog.critical("OTA_RESPONSE_TIMEOUT", "command=$commandName", timeout)
            if (continuation.isActive) {
                continuation.resumeWithException(timeout)
            }
        }
    }
