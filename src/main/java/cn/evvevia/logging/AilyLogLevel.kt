/*
 * Log levels, each with a logcat priority and a one-letter label; isAtLeast compares declaration
 * order, so the order of the entries matters.
 */
package cn.evvevia.logging

import android.util.Log

/** 日志等级，从低到高；priority 为 logcat 优先级，CRITICAL 走 Log.e。 */
enum class AilyLogLevel(val priority: Int, val label: String) {
    DEBUG(Log.DEBUG, "D"),
    INFO(Log.INFO, "I"),
    WARN(Log.WARN, "W"),
    ERROR(Log.ERROR, "E"),
    CRITICAL(Log.ASSERT, "C");

    fun isAtLeast(other: AilyLogLevel): Boolean = ordinal >= other.ordinal
}
