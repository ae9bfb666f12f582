/*
 * Callback taking the cancellation cause, which it ignores; it removes the command's waiter from
 * the manager's pending responses and logs the cancellation.
 */
package app.ota

import cn.evvevia.logging.AilyLog
import com.evvevia.ota.OtaTransferManager

    // 清理：协程被取消时移除等待器
    class ResponseCancelHandler(
        private val manager: OtaTransferManager,
        private val commandCode: Byte,
        private val commandName: String,
    ) : (Throwable?) -> Unit {
        override fun invoke(e: Throwable?) {
            manager.pendingResponses.remove(commandCode)
            AilyLog.i("OtaTransferManager", "awaitResponse: 被取消 commandCode=$commandName")
        }
    }
