/*
 * Supplies the current time in milliseconds to the file log.
 */
package app.filelog

/** 文件日志的时间来源，毫秒。 */
fun interface Clock {
    fun now(): Long
}
