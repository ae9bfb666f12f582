package cn.evvevia.logging

/**
 * Aily 日志系统配置。
 *
 * @property enabled 总开关。
 * @property logcatEnabled 是否输出到 Logcat。
 * @property fileEnabled 是否输出到文件。
 * @property crashCaptureEnabled 是否捕获未捕获异常。
 * @property logcatMinLevel Logcat 最低等级。
 * @property fileMinLevel 文件最低等级。
 * @property releaseOrdinaryLogEnabled Release 是否输出普通日志。
 * @property criticalEnabled CRITICAL 日志是否始终可输出。
 * @property retentionDays 日志保留天数，必须大于 0。
 * @property maxFileSizeBytes 单个日志文件最大字节数，必须大于 0。
 * @property maxTotalSizeBytes 日志目录总字节数上限，必须大于 0。
 * @property maxFileCount 最大日志文件数量，必须大于 0。
 * @property minFreeSpaceBytes 要求的最小可用空间，不能小于 0。
 * @property maxQueueSize 写入队列容量，必须大于 0。
 * @property overflowStrategy 队列满时的丢弃策略。
 * @property redactor 敏感信息脱敏器。
 * @property redactDeviceLogs 是否对设备日志进行脱敏。
 * @property sinkMinLevel 扩展 Sink 默认最低等级。
 * @property sinks 扩展 Sink 列表。
 * @property moduleMinLevels 按模块覆盖最低等级。
 * @property tagMinLevels 按 tag 覆盖最低等级，tag 不允许为空。
 */
data class AilyLogConfig(
    val enabled: Boolean = true,
    val logcatEnabled: Boolean = true,
    val fileEnabled: Boolean = true,
    val crashCaptureEnabled: Boolean = true,
    val logcatMinLevel: AilyLogLevel = AilyLogLevel.DEBUG,
    val fileMinLevel: AilyLogLevel = AilyLogLevel.DEBUG,
    val releaseOrdinaryLogEnabled: Boolean = false,
    val criticalEnabled: Boolean = true,
    val retentionDays: Int = 5,
    val maxFileSizeBytes: Long = 10L * 1024L * 1024L,
    val maxTotalSizeBytes: Long = 50L * 1024L * 1024L,
    val maxFileCount: Int = 100,
    val minFreeSpaceBytes: Long = 0L,
    val maxQueueSize: Int = 2_000,
    val overflowStrategy: OverflowStrategy = OverflowStrategy.DROP_OLDEST,
    val redactor: LogRedactor = DefaultLogRedactor.INSTANCE,
    val redactDeviceLogs: Boolean = false,
    val sinkMinLevel: AilyLogLevel = AilyLogLevel.DEBUG,
    val sinks: List<LogSink> = emptyList(),
    val moduleMinLevels: Map<AilyLogModule, AilyLogLevel> = emptyMap(),
    val tagMinLevels: Map<String, AilyLogLevel> = emptyMap(),
) {
    /**
     * Every check runs at construction, including for copy(), so an invalid value throws
     * IllegalArgumentException and no instance ever holds it. The defaults satisfy every check.
     * For example, 10 MiB is 10485760 bytes and 50 MiB is 52428800 bytes.
     */
    init {
        require(retentionDays > 0) { "retentionDays 必须大于 0" }
        require(maxFileSizeBytes > 0) { "maxFileSizeBytes 必须大于 0" }
        require(maxTotalSizeBytes > 0) { "maxTotalSizeBytes 必须大于 0" }
        require(maxFileCount > 0) { "maxFileCount 必须大于 0" }
        // Unlike the size and count limits above, zero is accepted here.
        require(minFreeSpaceBytes >= 0) { "minFreeSpaceBytes 不能小于 0" }
        require(maxQueueSize > 0) { "maxQueueSize 必须大于 0" }
        // Only keys are checked, and whitespace-only tags such as " " fail as well as "". An empty
        // map passes.
        tagMinLevels.keys.forEach { tag ->
            require(tag.isNotBlank()) { "tagMinLevels 不能包含空 tag" }
        }
    }
}
