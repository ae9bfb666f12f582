/*
 * Writes UTF-8 log files into one directory: app logs named by version, date and index, a separate
 * file per crash, and one device log per date. Each public write first ensures the directory
 * exists and checks free space against minFreeSpaceBytes. After writing, it calls enforceLimits,
 * which removes files dated before the retention window and then deletes the oldest unprotected
 * files until the count and total size fit. The open app file is tracked by currentDate,
 * currentIndex, currentFile and writer. openWriter resets all four together, and
 * ensureWritableFile reopens them on a date change or size rollover. Public methods are
 * synchronized on the instance, so this shared state changes under one lock.
 */
package app.filelog

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FileLogWriter(
    private val dir: File,
    val tag: String,
    appVersion: String,
    private val retentionDays: Int,
    private val maxFileSizeBytes: Long,
    private val maxTotalSizeBytes: Long,
    private val maxFileCount: Int,
    private val minFreeSpaceBytes: Long
) {
    /**
     * All timestamps used in headers, file names and the retention cutoff come from clock.now().
     */
    private val clock = Clock { currentTime() }
    /**
     * Characters outside letters, digits, '.', '_' and '-' become '_', and edge underscores are
     * dropped, so "1.0 beta" gives "1.0_beta". An all-invalid or blank version gives
     * "unknown".
     */
    private val appVersion = appVersion
        .replace(Regex("[^A-Za-z0-9._-]"), "_")
        .trim('_')
        .ifBlank { "unknown" }
    val dirPath = dir.absolutePath
    /**
     * These three stay null or 0 until the first openWriter call.
     */
    private var currentDate: String? = null
    private var currentIndex: Int = 0
    private var currentFile: File? = null
    /**
     * Readable from outside, but only openWriter assigns it.
     */
    var writer: BufferedWriter? = null
        private set

    /**
     * A minFreeSpaceBytes of 0 is allowed and turns the free-space checks off.
     */
    init {
        require(retentionDays > 0) { "retentionDays 必须大于 0" }
        require(maxFileSizeBytes > 0) { "maxFileSizeBytes 必须大于 0" }
        require(maxTotalSizeBytes > 0) { "maxTotalSizeBytes 必须大于 0" }
        require(maxFileCount > 0) { "maxFileCount 必须大于 0" }
        require(minFreeSpaceBytes >= 0) { "minFreeSpaceBytes 不能小于 0" }
    }

    /**
     * The tag parameter shadows the property, so each entry's header uses the caller's tag and
     * thread name.
     */
    @Synchronized
    fun writeLog(
        level: String,
        tag: String,
        message: String,
        throwable: Throwable?,
        threadName: String
    ) {
        // One timestamp drives both the header and the file date, so an entry lands in the file of
        // the date it shows.
        val timestamp = clock.now()
        val builder = StringBuilder().apply {
            append(
                "[" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(timestamp)) +
                    "][" + level + "][" + threadName + "][" + tag + "] " + message + "\n"
            )
            throwable?.let { error ->
                val stackTrace = ThrowableUtils.stackTraceToString(error)
                append(stackTrace)
                // Keeps the next entry's header on its own line.
                if (!stackTrace.endsWith('\n')) {
                    append('\n')
                }
            }
        }
        val entryText = builder.toString()
        // Limits are in bytes, so the size is measured in UTF-8 bytes rather than characters.
        val entryBytes = entryText.toByteArray(StandardCharsets.UTF_8)

        // This may open or roll over a file before the space check, so a failed check can leave a
        // new empty file open.
        ensureWritableFile(timestamp, entryBytes.size.toLong() )
        // Usable space must cover the reserve plus this entry: a reserve of 1000 and a 200-byte
        // entry need at least 1200 bytes.
        if (minFreeSpaceBytes != 0L && dir.usableSpace < minFreeSpaceBytes + entryBytes.size.toLong()) {
            throw IllegalStateException("日志目录剩余空间不足")
        }
        val output = checkNotNull(writer)
        output.append(entryText)
        // Flushing each entry keeps File.length() accurate for the rollover test in
        // ensureWritableFile.
        output.flush()
        // The active file is protected, so the size limits never delete it mid-use.
        enforceLimits(timestamp, protectedFiles = setOfNotNull(currentFile))
    }

    private fun ensureWritableFile(now: Long, additionalBytes: Long) {
        ensureLogDir()

        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))
        // Reopens when the date has changed or nothing is open yet.
        if (currentDate != date || writer == null || currentFile == null) {
            // Resume the highest-numbered app log of this date
            val nextIndex = (dir.listFiles()
                ?.mapNotNull { file ->
                    APP_LOG_PATTERN.matchEntire(file.name)
                        ?.takeIf { it.groupValues[1] == date }
                        ?.groupValues?.get(2)
                        ?.ifBlank { "0" }
                        ?.toIntOrNull()
                }
                ?.maxOrNull() ?: 0)
            // The base file counts as index 0. If _2 is the highest file for the date, writing
            // resumes by appending to _2.
            openWriter(date, nextIndex)
        }

        val activeFile = checkNotNull(currentFile)
        // Roll over to the next index when the entry would exceed the per-file limit
        if (activeFile.length() > 0 && activeFile.length() + additionalBytes > maxFileSizeBytes) {
            openWriter(date, currentIndex + 1)
        }
    }

    /**
     * Cleans up before writing so space is freed first. Each crash then goes to its own file,
     * which is synced to the storage device before returning.
     */
    @Synchronized
    fun writeCrashLog(text: String) {
        ensureLogDir()

        val now = clock.now()
        deleteExpired(now)
        enforceLimits(now, protectedFiles = setOfNotNull(currentFile))

        val content = if (text.endsWith('\n')) text else "$text\n"
        val bytes = content.toByteArray(StandardCharsets.UTF_8)
        if (minFreeSpaceBytes != 0L && dir.usableSpace < minFreeSpaceBytes + bytes.size.toLong()) {
            throw IllegalStateException("日志目录剩余空间不足")
        }
        // createNewFile makes the name unique, so an existing crash file is never overwritten.
        val crashFile = createCrashFile(now)
        FileOutputStream(crashFile, false).use { output ->
            val crashWriter = BufferedWriter(OutputStreamWriter(output, StandardCharsets.UTF_8))
            crashWriter.write(content)
            crashWriter.flush()
            output.fd.sync()
        }
        // The new crash file is protected, so this pass cannot delete it straight away.
        enforceLimits(now, protectedFiles = setOf(crashFile, *setOfNotNull(currentFile).toTypedArray()))
    }

    /**
     * Appends a stamped block to the device log for the current date and returns that file.
     */
    @Synchronized
    fun writeDeviceLog(text: String): File {
        ensureLogDir()

        val now = clock.now()
        deleteExpired(now)
        enforceLimits(now, protectedFiles = setOfNotNull(currentFile))

        val deviceLogFile = File(
            dir,
            "device_log_v${appVersion}_${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))}.log"
        )
        val content = buildString {
            // Separates consecutive uploads in the same file with a blank line.
            if (deviceLogFile.exists() && deviceLogFile.length() > 0L) {
                append('\n')
            }
            append("===== 设备日志上传 ")
            append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(now)))
            append(" =====\n")
            append(text)
            if (!text.endsWith('\n')) {
                append('\n')
            }
        }
        val bytes = content.toByteArray(StandardCharsets.UTF_8)
        if (minFreeSpaceBytes != 0L && dir.usableSpace < minFreeSpaceBytes + bytes.size.toLong()) {
            throw IllegalStateException("日志目录剩余空间不足")
        }

        FileOutputStream(deviceLogFile, true).use { output ->
            val deviceLogWriter = BufferedWriter(OutputStreamWriter(output, StandardCharsets.UTF_8))
            deviceLogWriter.write(content)
            deviceLogWriter.flush()
            output.fd.sync()
        }

        enforceLimits(now, protectedFiles = setOf(deviceLogFile, *setOfNotNull(currentFile).toTypedArray()))
        return deviceLogFile
    }

    @Synchronized
    fun flush() {
        writer?.flush()
    }

    /**
     * Periodic cleanup that also makes sure an app log for the current date is open.
     */
    @Synchronized
    fun maintain() {
        ensureLogDir()

        val now = clock.now()
        deleteExpired(now)
        enforceLimits(now, protectedFiles = setOfNotNull(currentFile))
        // With zero extra bytes, rollover happens only if the file already exceeds
        // maxFileSizeBytes.
        ensureWritableFile(now, additionalBytes = 0)
        // Runs again because the file opened above changes which file is protected.
        enforceLimits(now, protectedFiles = setOfNotNull(currentFile))
    }

    private fun ensureLogDir() {
        // An existing path that is a regular file fails the isDirectory check.
        val created = dir.exists() || dir.mkdirs()
        if (!created || !dir.isDirectory) {
            throw IllegalStateException("无法创建日志目录: ${dir.absolutePath}")
        }
    }

    /**
     * State is cleared before opening, so if FileOutputStream throws, everything stays null and
     * the next write retries.
     */
    private fun openWriter(date: String, index: Int) {
        writer?.close()
        writer = null
        currentDate = null
        currentIndex = 0
        currentFile = null

        // Index 0 has no suffix, which matches the blank index group being read as 0 when
        // resuming.
        val suffix = if (index == 0) "" else "_$index"
        val fileName = "app_v${appVersion}_$date$suffix.log"
        val file = File(dir, fileName)
        writer = BufferedWriter(OutputStreamWriter(FileOutputStream(file, true), StandardCharsets.UTF_8))
        currentDate = date
        currentIndex = index
        currentFile = file
    }

    /**
     * The cutoff is local midnight retentionDays - 1 days back. A value of 1 keeps only today, and
     * 7 keeps today plus six earlier dates.
     */
    private fun deleteExpired(now: Long) {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, -(retentionDays - 1))
        }
        val cutoff = calendar.time

        listLogFiles().forEach { file ->
            val fileDate = parseLogDate(file.name)
            // Age is judged by the date in the file name, not by modification time.
            if (fileDate?.before(cutoff) == true && file !in setOfNotNull(currentFile)) {
                file.delete()
            }
        }
    }

    private fun enforceLimits(now: Long, protectedFiles: Set<File>) {
        deleteExpired(now)
        // Oldest first by modification time, with ties broken by name.
        val files = listLogFiles().sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name }).toMutableList()
        var totalSize = files.sumOf { it.length() }

        // Delete the oldest unprotected files until both limits hold
        while (files.size > maxFileCount || totalSize > maxTotalSizeBytes) {
            val index: Int = files.indexOfFirst { it !in protectedFiles }
            // If only protected files remain, the loop stops even when limits are still exceeded.
            if (index < 0) break
            val removed: File = files.removeAt(index)
            val removedLength = removed.length()
            // A failed delete still drops the file from the list, so the count falls and the loop
            // cannot spin forever.
            if (removed.delete()) {
                totalSize -= removedLength
            }
        }
    }

    /**
     * Only names matching one of the three patterns count, so other files in the directory are
     * ignored by retention and limits.
     */
    private fun listLogFiles(): List<File> {
        return dir.listFiles()
            ?.filter { parseLogDate(it.name) != null }
            ?: emptyList()
    }

    /**
     * Names carry millisecond time; collisions within the same millisecond get _1, _2 and so on.
     */
    private fun createCrashFile(now: Long): File {
        val baseName = "crash_v${appVersion}_${SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(Date(now))}"
        var index: Int = 0
        while (true) {
            val suffix = if (index == 0) "" else "_$index"
            val file = File(dir, "$baseName$suffix.log")
            if (file.createNewFile()) {
                return file
            }
            index += 1
        }
    }

    companion object {

        /**
         * Group 1 is the date, and in the app pattern group 2 is the optional rollover index.
         */
        private val APP_LOG_PATTERN = Regex("^app_v.+_(\\d{4}-\\d{2}-\\d{2})(?:_(\\d+))?\\.log$")
        private val CRASH_LOG_PATTERN = Regex("^crash_v.+_(\\d{4}-\\d{2}-\\d{2})_\\d{2}-\\d{2}-\\d{2}-\\d{3}(?:_\\d+)?\\.log$")
        private val DEVICE_LOG_PATTERN = Regex("^device_log_v.+_(\\d{4}-\\d{2}-\\d{2})\\.log$")

        private fun currentTime(): Long {
            return System.currentTimeMillis()
        }

        /**
         * Returns null for names matching none of the patterns and parses the date strictly.
         */
        private fun parseLogDate(fileName: String): Date? {
            val dateText = APP_LOG_PATTERN.matchEntire(fileName)?.groupValues?.get(1)
                ?: CRASH_LOG_PATTERN.matchEntire(fileName)?.groupValues?.get(1)
                ?: DEVICE_LOG_PATTERN.matchEntire(fileName)?.groupValues?.get(1)
                ?: return null
            return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                isLenient = false
            }.parse(dateText)
        }
    }
}
