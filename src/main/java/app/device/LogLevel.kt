/*
 * TaggedLogger output levels; ordinals rise from DEBUG to ERROR.
 */
package app.device

/** TaggedLogger 的输出等级。 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
