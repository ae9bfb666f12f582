/*
 * Routes log calls from one process-wide object to logcat, registered sinks and a background file
 * writer. Until initialize runs, the default config and a non-debug filter are used and writer is
 * null, so nothing reaches a file. Each level method goes through emit, which asks the filter for
 * an entry, checks that some output accepts the level, redacts the entry and passes it to
 * dispatch. critical skips the filter and tag switches but still needs criticalEnabled. The maps
 * of tag switches and tag or module levels are read on every call, so the setters change behaviour
 * at once.
 */
package cn.evvevia.logging

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.filelog.AilyLogWriter
import app.filelog.CrashHandler
import app.filelog.FileLogWriter
import app.filelog.LogFilter
import app.filelog.PreparedLogEntry
import app.filelog.StackTraceMessage
import app.filelog.ThrowableUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** 日志 facade：输出到 logcat、文件与自定义 sink。 */
object AilyLog {
    /**
     * Null means not initialized; initialize tests this field for its early exit, and the volatile
     * lets callers on any thread see the writer without locking.
     */
    @Volatile
    private var writer: AilyLogWriter? = null
    /**
     * Starts as a non-debug filter and is replaced once in initialize, so logging before
     * initialization behaves like a non-debug app.
     */
    @Volatile
    private var logFilter = LogFilter(false)
    @Volatile
    private var config: AilyLogConfig = AilyLogConfig()
    /**
     * A tag with no entry counts as enabled; both emit and isLoggable read it this way.
     */
    private val tagEnabled = ConcurrentHashMap<String, Boolean>()
    /**
     * Per-tag minimum levels; resolveLevel checks these before module levels, so a tag entry
     * overrides its module.
     */
    private val tagLevels = ConcurrentHashMap<String, AilyLogLevel>()
    private val moduleLevels = ConcurrentHashMap<AilyLogModule, AilyLogLevel>()

    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, config: AilyLogConfig = AilyLogConfig()) {
        // Double-checked locking: this check skips the lock once initialized, and the check inside
        // the lock stops two racing threads from both building writers. Any later call, even with
        // another config, is ignored.
        if (writer != null) return
        synchronized(this) {
            if (writer != null) return
            val appContext = context.applicationContext
            // The debug flag comes from the app's FLAG_DEBUGGABLE at run time, and it decides
            // whether throwables and internal failure reports are kept.
            val debug = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            logFilter = LogFilter(debug)
            this.config = config
            // putAll merges into the maps, so levels set through setTagLevel before initialize
            // stay unless the config has the same key.
            tagLevels.putAll(config.tagMinLevels)
            moduleLevels.putAll(config.moduleMinLevels)
            // A store is needed for crash capture even when file logging itself is off.
            val needsStore = config.fileEnabled || config.crashCaptureEnabled
            val fileStore = if (needsStore) createFileStore(appContext, config) else null
            val createdWriter = createWriter(fileStore, config)
            // The writer is set before the crash handler and before the status message below, so
            // that message can already reach the file queue.
            writer = createdWriter
            // The crash handler is installed only with a store, because writeCrash writes through
            // the writer's fileWriter.
            if (config.crashCaptureEnabled && fileStore != null) {
                installCrashHandler(createdWriter)
            }
            // Store failure goes through critical, which ignores tag switches; it is still dropped
            // if criticalEnabled is false.
            if (needsStore && fileStore == null) {
                critical("LOG_INIT_FAILED", "Log storage initialization failed")
            } else {
                info("AilyLog", "文件日志已初始化: ${fileStore?.dirPath ?: "disabled"}")
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, message: String, throwable: Throwable? = null) {
        emit(AilyLogLevel.DEBUG, tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, message: String, throwable: Throwable? = null) {
        debug(tag, message, throwable)
    }

    /**
     * The lambda is evaluated only when isLoggable is true, so disabled levels cost no string
     * building; emit then runs the same checks again.
     */
    fun debug(tag: String, message: () -> String) {
        if (isLoggable(tag, AilyLogLevel.DEBUG)) {
            emit(AilyLogLevel.DEBUG, tag, message(), null)
        }
    }

    fun d(tag: String, message: () -> String) {
        debug(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, message: String, throwable: Throwable? = null) {
        emit(AilyLogLevel.INFO, tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, message: String, throwable: Throwable? = null) {
        info(tag, message, throwable)
    }

    fun info(tag: String, message: () -> String) {
        if (isLoggable(tag, AilyLogLevel.INFO)) {
            emit(AilyLogLevel.INFO, tag, message(), null)
        }
    }

    fun i(tag: String, message: () -> String) {
        info(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        emit(AilyLogLevel.WARN, tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, message: String, throwable: Throwable? = null) {
        warn(tag, message, throwable)
    }

    fun warn(tag: String, message: () -> String) {
        if (isLoggable(tag, AilyLogLevel.WARN)) {
            emit(AilyLogLevel.WARN, tag, message(), null)
        }
    }

    fun w(tag: String, message: () -> String) {
        warn(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) {
        emit(AilyLogLevel.ERROR, tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        error(tag, message, throwable)
    }

    fun error(tag: String, message: () -> String) {
        if (isLoggable(tag, AilyLogLevel.ERROR)) {
            emit(AilyLogLevel.ERROR, tag, message(), null)
        }
    }

    fun e(tag: String, message: () -> String) {
        error(tag, message)
    }

    /**
     * CRITICAL 日志不受 tag 开关影响。
     *
     * 非 debug 构建只记录异常类名，不附带 Throwable。
     */
    @JvmStatic
    @JvmOverloads
    fun critical(tag: String, message: String, throwable: Throwable? = null) {
        // Config and filter are read once into locals so the whole call uses one consistent pair
        // even if initialize runs meanwhile.
        val currentConfig = config
        val currentFilter = logFilter
        // With criticalEnabled false the record is null and the elvis return exits. Example: tag
        // LOG_INIT_FAILED, message x and an IOException in a non-debug app give
        // "event=LOG_INIT_FAILED message=x exception=java.io.IOException".
        val record = if (!currentConfig.criticalEnabled) {
            null
        } else {
            val summary = buildString {
                append("event=")
                append(tag)
                append(" message=")
                append(message)
                if (!currentFilter.debugBuild && throwable != null) {
                    append(" exception=")
                    append(throwable.javaClass.name)
                }
            }
            // The caller's tag becomes the event field and every critical entry is logged under
            // the fixed tag AilyCritical.
            PreparedLogEntry(
                AilyLogLevel.CRITICAL,
                "AilyCritical",
                summary,
                if (currentFilter.debugBuild) throwable else null,
            )
        } ?: return
        // There is no shouldWrite check here; the per-output level checks inside dispatch decide
        // where the entry goes.
        dispatch(redactRecord(record, currentConfig), currentConfig)
    }

    private fun emit(level: AilyLogLevel, tag: String, message: String, throwable: Throwable?) {
        val currentConfig = config
        val currentFilter = logFilter
        // A missing tag switch is passed to the filter as enabled.
        val baseEnabled = tagEnabled[tag] ?: true
        val record = currentFilter.createEntry(
            level,
            tag,
            message,
            throwable,
            baseEnabled,
            currentConfig,
            resolveLevel(tag),
        ) ?: return
        // This exits before redaction when no output accepts the level, so redaction cost is
        // avoided. Example: logcat off, file minimum INFO and no sinks make DEBUG return here.
        if (!shouldWrite(level, currentConfig)) return
        dispatch(redactRecord(record, currentConfig), currentConfig)
    }

    @JvmStatic
    fun isLoggable(tag: String, level: AilyLogLevel): Boolean {
        val currentConfig = config
        val currentFilter = logFilter
        val baseEnabled = tagEnabled[tag] ?: true
        return currentFilter.createEntry(level, tag, "", null, baseEnabled, currentConfig, resolveLevel(tag)) != null &&
            shouldWrite(level, currentConfig)
    }

    private fun dispatch(prepared: PreparedLogEntry, currentConfig: AilyLogConfig) {
        // Timestamp and thread name are taken on the calling thread, so file entries record the
        // caller's thread, not the writer thread.
        val timestamp = System.currentTimeMillis()
        val threadName = Thread.currentThread().name
        if (currentConfig.logcatEnabled && prepared.level.isAtLeast(currentConfig.logcatMinLevel)) {
            val throwable = prepared.throwable
            // Only the DEBUG, INFO and WARN priorities get their own Log call; every other
            // priority value is logged with Log.e.
            when (prepared.level.priority) {
                Log.DEBUG -> if (throwable == null) Log.d(prepared.tag, prepared.message) else Log.d(prepared.tag, prepared.message, throwable)
                Log.INFO -> if (throwable == null) Log.i(prepared.tag, prepared.message) else Log.i(prepared.tag, prepared.message, throwable)
                Log.WARN -> if (throwable == null) Log.w(prepared.tag, prepared.message) else Log.w(prepared.tag, prepared.message, throwable)
                else -> if (throwable == null) Log.e(prepared.tag, prepared.message) else Log.e(prepared.tag, prepared.message, throwable)
            }
        }

        if (currentConfig.sinks.isNotEmpty() && prepared.level.isAtLeast(currentConfig.sinkMinLevel)) {
            val entry = AilyLogEntry(
                timestampMillis = timestamp,
                level = prepared.level,
                tag = prepared.tag,
                message = prepared.message,
                throwable = prepared.throwable,
                threadName = threadName,
            )
            for (sink in currentConfig.sinks) {
                // Each sink has its own try, so a throwing sink skips neither later sinks nor the
                // file write; the failure is reported only in debug apps.
                try {
                    sink.log(entry)
                } catch (throwable: Throwable) {
                    reportInternalFailure("自定义日志输出失败", throwable)
                }
            }
        }

        if (currentConfig.fileEnabled && prepared.level.isAtLeast(currentConfig.fileMinLevel)) {
            // Before initialize the writer is null and file entries are silently dropped.
            writer?.enqueue(prepared, threadName)
        }
    }

    /**
     * A tag level wins. Otherwise the first module, in declaration order, whose tags contain the
     * tag supplies its module level. Example: a tag only in module M, with M set to WARN and no
     * tag level, resolves to WARN; a tag in no module resolves to null.
     */
    private fun resolveLevel(tag: String): AilyLogLevel? {
        tagLevels[tag]?.let { return it }
        val module = AilyLogModule.entries.firstOrNull { tag in it.tags } ?: return null
        return moduleLevels[module]
    }

    private fun shouldWrite(level: AilyLogLevel, currentConfig: AilyLogConfig): Boolean {
        val writesLogcat = currentConfig.logcatEnabled && level.isAtLeast(currentConfig.logcatMinLevel)
        val writesFile = currentConfig.fileEnabled && level.isAtLeast(currentConfig.fileMinLevel)
        val writesSinks = currentConfig.sinks.isNotEmpty() && level.isAtLeast(currentConfig.sinkMinLevel)
        return writesLogcat || writesFile || writesSinks
    }

    // debug 构建下把堆栈转成脱敏后的文本，其余情况保留原 Throwable。
    private fun redactRecord(
        record: PreparedLogEntry,
        currentConfig: AilyLogConfig,
    ): PreparedLogEntry = PreparedLogEntry(
        record.level,
        record.tag,
        redact(record.message, currentConfig),
        if (logFilter.debugBuild) {
            // In debug apps the throwable is replaced by a StackTraceMessage holding the redacted
            // stack trace text; for critical entries in non-debug apps it is already null.
            record.throwable?.let {
                StackTraceMessage(
                    redact(
                        ThrowableUtils.stackTraceToString(it),
                        currentConfig,
                    ),
                )
            }
        } else {
            record.throwable
        },
    )

    /**
     * If the redactor throws, the whole text becomes a placeholder, so the unredacted message is
     * never passed on.
     */
    private fun redact(message: String, currentConfig: AilyLogConfig): String = try {
        currentConfig.redactor.redact(message)
    } catch (throwable: Throwable) {
        reportInternalFailure("日志脱敏失败", throwable)
        "<redaction failed>"
    }

    private fun createFileStore(context: Context, currentConfig: AilyLogConfig): FileLogWriter? {
        // getExternalFilesDir returns null when shared storage is unavailable, and then no store
        // is created.
        val logDir = context.getExternalFilesDir(null)?.let { File(it, "logs") } ?: run {
            reportInternalFailure("日志目录不可用", null)
            return null
        }
        val appVersion = try {
            // API 33 and above use the PackageInfoFlags overload; older levels use the deprecated
            // int-flag call.
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName ?: "unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            reportInternalFailure("读取宿主版本失败", e)
            "unknown"
        }
        val store = FileLogWriter(
            dir = logDir,
            tag = context.packageName,
            appVersion = appVersion,
            retentionDays = currentConfig.retentionDays,
            maxFileSizeBytes = currentConfig.maxFileSizeBytes,
            maxTotalSizeBytes = currentConfig.maxTotalSizeBytes,
            maxFileCount = currentConfig.maxFileCount,
            minFreeSpaceBytes = currentConfig.minFreeSpaceBytes,
        )
        // maintain runs on initialize's thread while the lock is held; any throwable discards the
        // store, which makes initialize report LOG_INIT_FAILED.
        return try {
            store.maintain()
            store
        } catch (throwable: Throwable) {
            reportInternalFailure("日志存储初始化失败", throwable)
            null
        }
    }

    private fun createWriter(
        fileStore: FileLogWriter?,
        currentConfig: AilyLogConfig,
    ): AilyLogWriter {
        // Filled by the thread factory when the executor starts its thread, and shared with the
        // writer.
        val writerThread = AtomicReference<Thread?>()
        val droppedCount = AtomicLong()
        // Capacity is maxQueueSize; ArrayBlockingQueue throws IllegalArgumentException for a
        // capacity below 1, which would fail initialize.
        val queue = ArrayBlockingQueue<Runnable>(currentConfig.maxQueueSize)
        val rejectedHandler = RejectedExecutionHandler { runnable, executor ->
            onRejected(currentConfig, droppedCount, runnable, executor)
        }
        // One core and one maximum thread make tasks run one at a time in submission order; once
        // the queue is full, onRejected handles new tasks.
        val maintenanceExecutor = ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            queue,
            ThreadFactory { runnable -> newWriterThread(writerThread, runnable) },
            rejectedHandler,
        )
        return AilyLogWriter(fileStore, maintenanceExecutor, writerThread, droppedCount)
    }

    private fun onRejected(
        currentConfig: AilyLogConfig,
        droppedCount: AtomicLong,
        runnable: Runnable,
        executor: ThreadPoolExecutor,
    ) {
        // After shutdown, rejected tasks are neither counted nor requeued.
        if (executor.isShutdown) return
        when (currentConfig.overflowStrategy) {
            OverflowStrategy.DROP_NEWEST -> droppedCount.incrementAndGet()
            // Example: with capacity 2 holding A and B, rejecting C removes A and queues C, adding
            // one to the count. If another thread takes the freed slot first, C is dropped and
            // counted as well.
            OverflowStrategy.DROP_OLDEST -> {
                if (executor.queue.poll() != null) droppedCount.incrementAndGet()
                if (!executor.queue.offer(runnable)) droppedCount.incrementAndGet()
            }
        }
    }

    private fun newWriterThread(
        writerThread: AtomicReference<Thread?>,
        runnable: Runnable,
    ): Thread = Thread(runnable, "AilyLogWriter").also {
        // Being a daemon, the writer thread does not keep the JVM from exiting.
        it.isDaemon = true
        writerThread.set(it)
    }

    private fun installCrashHandler(currentWriter: AilyLogWriter) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // This avoids wrapping a CrashHandler inside another; otherwise the previous handler is
        // handed to the new one.
        if (previous is CrashHandler) return
        Thread.setDefaultUncaughtExceptionHandler(
            CrashHandler(
                previous,
                { thread, throwable ->
                    writeCrash(currentWriter, thread, throwable)
                },
                ::onCrashLogFailure,
            ),
        )
    }

    private fun writeCrash(currentWriter: AilyLogWriter, thread: Thread, throwable: Throwable) {
        // Pending writer work is flushed first; the report is then redacted with the current
        // config, and nothing is written when the writer has no file store.
        currentWriter.flush()
        val content = redact(formatCrashReport(thread, throwable), config)
        currentWriter.fileWriter?.writeCrashLog(content)
    }

    private fun onCrashLogFailure(throwable: Throwable) {
        reportInternalFailure("写入崩溃日志失败", throwable)
    }

    @JvmStatic
    fun reportInternalFailure(message: String, throwable: Throwable?) {
        // Internal failures are reported only in debug apps; runCatching swallows any exception
        // from Log, so reporting never throws into the caller.
        if (!logFilter.debugBuild) return
        runCatching {
            if (throwable == null) {
                Log.w("AilyLog", message)
            } else {
                Log.e("AilyLog", message, throwable)
            }
        }
    }

    /**
     * Builds a header of time, package, Android release and API, device and thread name and id,
     * then a blank line and the stack trace. The package comes from the file store's tag, which
     * createFileStore sets to the package name, or is unknown when there is no store.
     */
    private fun formatCrashReport(thread: Thread, throwable: Throwable): String = buildString {
        append("time=").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())).append('\n')
        append("package=").append(writer?.fileWriter?.tag ?: "unknown").append('\n')
        append("android=").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")").append('\n')
        append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        append("thread=").append(thread.name).append(" (").append(thread.id).append(")").append("\n\n")
        append(ThrowableUtils.stackTraceToString(throwable))
    }

    @JvmStatic
    fun setModuleLevel(module: AilyLogModule, level: AilyLogLevel) {
        // Used only for tags without their own tag level, starting with the next log call.
        moduleLevels[module] = level
    }

    @JvmStatic
    fun clearModuleLevel(module: AilyLogModule) {
        moduleLevels.remove(module)
    }

    @JvmStatic
    fun setTagLevel(tag: String, level: AilyLogLevel) {
        // A blank tag is rejected with IllegalArgumentException; setTagEnabled has no such check.
        require(tag.isNotBlank()) { "tag 不能为空" }
        tagLevels[tag] = level
    }

    @JvmStatic
    fun clearTagLevel(tag: String) {
        tagLevels.remove(tag)
    }

    @JvmStatic
    fun setTagEnabled(tag: String, enabled: Boolean) {
        // A disabled tag is passed to the filter as not enabled; critical ignores this switch.
        tagEnabled[tag] = enabled
    }

    @JvmStatic
    fun flush() {
        writer?.flush()
    }

    @JvmStatic
    fun saveDeviceLog(content: String): java.io.File? {
        val currentWriter = writer?.fileWriter
        // Both a file store and fileEnabled are required, so a store created only for crash
        // capture will not save device logs.
        if (currentWriter == null || !config.fileEnabled) {
            reportInternalFailure("文件日志未初始化，设备日志暂不保存", null)
            return null
        }
        return try {
            // With redactDeviceLogs on, a redactor failure saves the placeholder instead of the
            // content.
            val storedContent = if (config.redactDeviceLogs) {
                redact(content, config)
            } else {
                content
            }
            // Returns what writeDeviceLog returns; any throwable from redaction or writing yields
            // null.
            currentWriter.writeDeviceLog(storedContent)
        } catch (throwable: Throwable) {
            reportInternalFailure("保存设备日志失败", throwable)
            null
        }
    }
}
