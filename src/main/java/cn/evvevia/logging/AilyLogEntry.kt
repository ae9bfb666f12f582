package cn.evvevia.logging

/**
 * 输出层看到的日志对象。
 *
 * @property timestampMillis 日志时间戳。
 * @property level 日志等级。
 * @property tag 日志标签。
 * @property message 日志内容。
 * @property throwable 可选异常。
 * @property threadName 记录时线程名。
 */
data class AilyLogEntry(
    val timestampMillis: Long,
    val level: AilyLogLevel,
    val tag: String,
    val message: String,
    val throwable: Throwable?,
    val threadName: String,
)
