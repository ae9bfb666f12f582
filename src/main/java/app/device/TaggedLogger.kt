/*
 * Forwards log calls with a level and tag to the output function; only debug output can be turned
 * off.
 */
package app.device

class TaggedLogger(
    private val enabled: Boolean,
    private val output: (LogLevel, String, String, Throwable?) -> Unit
) {
    /**
     * Only debug skips building the message when logging is disabled. The other levels always call
     * the message lambda.
     */
    fun debug(tag: String, message: () -> String) { if (enabled) output(LogLevel.DEBUG, tag, message(), null) }
    fun info(tag: String, message: () -> String) = output(LogLevel.INFO, tag, message(), null)
    fun warn(tag: String, error: Throwable?, message: () -> String) = output(LogLevel.WARN, tag, message(), error)
    fun error(tag: String, error: Throwable?, message: () -> String) = output(LogLevel.ERROR, tag, message(), error)
}
