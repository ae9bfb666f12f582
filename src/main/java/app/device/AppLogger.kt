/*
 * Sends app logs through a TaggedLogger whose sink writes to android.util.Log at the matching
 * priority. When a throwable is given, it appends the formatted cause chain to the message.
 */
package app.device

import android.util.Log

object AppLogger {
    private val logger = TaggedLogger(false) { level, tag, message, throwable ->
        val fullMessage = throwable?.let { "$message\n${formatCauseChain(it)}" } ?: message
        try {
            when (level) {
                LogLevel.DEBUG -> Log.d(tag, fullMessage)
                LogLevel.INFO -> Log.i(tag, fullMessage)
                LogLevel.WARN -> Log.w(tag, fullMessage)
                LogLevel.ERROR -> Log.e(tag, fullMessage)
            }
        } catch (error: RuntimeException) {
            // Android's stub Log methods throw a RuntimeException mentioning "not mocked" when run
            // in plain JVM tests. Only that case is swallowed; any other runtime error is
            // rethrown.
            val common = error.message?.contains("not mocked") == true
            if (!common) throw error
        }
    }

    fun logDebug(tag: String, message: () -> String) = logger.debug(tag, message)
    fun logInfo(tag: String, message: () -> String) = logger.info(tag, message)
    fun logWarning(tag: String, throwable: Throwable? = null, message: () -> String) = logger.warn(tag, throwable, message)
    fun logError(tag: String, throwable: Throwable? = null, message: () -> String) = logger.error(tag, throwable, message)
}
