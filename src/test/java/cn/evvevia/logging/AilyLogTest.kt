/*
 * Tests AilyLog and AilyLogBridge under Robolectric: level filtering by tag and module, masking of
 * secrets, output to logcat and to a daily file, the reduced release-build output, crash files and
 * saved device logs. It also drives a FileLogWriter directly to check rolling and clean-up. Both
 * objects keep process-wide state. reset clears it by reflection before each test (through
 * debugBuild) and after each one, restoring the default uncaught-exception handler. Files are
 * expected under the external files dir's logs folder, named with vunknown and today's date.
 */
package cn.evvevia.logging

import android.content.pm.ApplicationInfo
import app.device.AilyLogBridge
import app.filelog.AilyLogWriter
import app.filelog.CrashHandler
import app.filelog.FileLogWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AilyLogTest {
  private val context = RuntimeEnvironment.getApplication()
  private val logDir get() = File(context.getExternalFilesDir(null), "logs")
  /**
   * Uses the same yyyy-MM-dd pattern and locale as the file names the checks expect.
   */
  private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
  private val secrets = "Bearer abc.def token=t0k password=\"hunter2\" device_id=D123 serial: S456 " +
    "mac AA:BB:CC:DD:EE:FF at /storage/emulated/0/rec.opus, done"
  /**
   * Shows what masking must produce: values after keys become ***, only the last MAC octet stays,
   * and the storage path becomes <path>.
   */
  private val masked = "Bearer *** token=*** password=\"***\" device_id=*** serial: *** mac **:**:**:**:**:FF at <path>, done"
  /**
   * If an earlier CrashHandler is still installed, its wrapped handler is taken instead. This way
   * reset restores the handler that was in place before any wrapping.
   */
  private val previousHandler = Thread.getDefaultUncaughtExceptionHandler().let { (it as? CrashHandler)?.defaultHandler ?: it }

  @Before
  fun debugBuild() {
    // Runs reset first as well, so state left by another test class cannot leak in.
    reset()
    // A debug build writes ordinary logs; a release build would keep only CRITICAL ones.
    context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
  }

  // AilyLog and the bridge initialise once per process; each test starts them afresh.
  @After
  fun reset() {
    (field(AilyLog::class.java, "writer").get(null) as AilyLogWriter?)?.executor?.shutdown()
    // With the writer cleared, the next initialize builds a new one instead of reusing a writer
    // whose executor was shut down.
    field(AilyLog::class.java, "writer").set(null, null)
    (field(AilyLogBridge::class.java, "initialized").get(null) as AtomicBoolean).set(false)
    // Clears the tag and module level maps and the tag switches, so levels set in one test do not
    // filter the next.
    listOf("tagLevels", "moduleLevels", "tagEnabled").forEach { (field(AilyLog::class.java, it).get(null) as MutableMap<*, *>).clear() }
    Thread.setDefaultUncaughtExceptionHandler(previousHandler)
  }

  private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

  @Test
  fun bridgeSendsWarningsAndAboveRedactedToTheAppLogger() {
    AilyLogBridge.initialize(context)

    AilyLog.i("BleManager", "connected")
    AilyLog.w("BleManager", "write failed $secrets")
    AilyLog.critical("OTA", "aborted")

    val lines = ShadowLog.getLogs().filter { it.tag.startsWith("AilySDK/") }.map { "${it.tag} ${it.msg}" }
    // The info line is dropped, so the bridge forwards only WARN and above: the warning and the
    // critical event.
    assertEquals(2, lines.size)
    assertEquals("AilySDK/BleManager write failed $masked", lines[0])
    assertTrue(lines[1], lines[1].startsWith("AilySDK/AilyCritical event=OTA message=aborted"))
    // The bridge writes nothing to the day's file. A file that does not exist also has length 0.
    assertEquals(0L, File(logDir, "app_vunknown_$today.log").length())
    // With only the bridge initialised, saveDeviceLog gives null.
    assertNull(AilyLog.saveDeviceLog("no file output"))
  }

  @Test
  fun linesAtOrAboveTheirLevelGoToLogcatAndTheDaysFile() {
    // Resulting levels: files take INFO and above, the Quiet tag takes ERROR and above, the BLE
    // module takes WARN and above, and the AilyNordicBleClient tag takes DEBUG and above.
    AilyLog.initialize(context, AilyLogConfig(fileMinLevel = AilyLogLevel.INFO, tagMinLevels = mapOf("Quiet" to AilyLogLevel.ERROR)))
    AilyLog.setModuleLevel(AilyLogModule.BLE, AilyLogLevel.WARN)
    AilyLog.setTagLevel("AilyNordicBleClient", AilyLogLevel.DEBUG)

    AilyLog.d("Player", "debug line")
    AilyLog.i("Player", "info line $secrets")
    AilyLog.w("Quiet", "quiet warning")
    AilyLog.e("Quiet", "quiet error")
    AilyLog.i("BleManager", "ble info")
    AilyLog.w("BleManager", "ble warning")
    AilyLog.i("AilyNordicBleClient", "client info")
    AilyLog.flush()

    // Logcat in a debug build gets Player's debug line too. Only the file applies fileMinLevel
    // INFO.
    assertEquals(listOf("debug line", "info line $masked"), ShadowLog.getLogsForTag("Player").map { it.msg })
    // Skips the file's first line and cuts each remaining line's prefix up to "] ", leaving the
    // message.
    val written = File(logDir, "app_vunknown_$today.log").readLines().drop(1).map { it.substringAfter("] ") }
    // The quiet warning falls to the tag's ERROR level and the BleManager info falls to the
    // module's WARN level. The client info is kept because the tag's DEBUG level beats the module
    // level.
    assertEquals(listOf("info line $masked", "quiet error", "ble warning", "client info"), written)
  }

  @Test
  fun releaseBuildKeepsOnlyCriticalLinesWithoutTheirTrace() {
    // Clearing FLAG_DEBUGGABLE makes this a release build.
    context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    AilyLog.initialize(context)

    AilyLog.e("Player", "error line")
    AilyLog.critical("OTA", "aborted", IllegalStateException("secret"))
    AilyLog.flush()

    val written = File(logDir, "app_vunknown_$today.log").readLines().map { it.substringAfter("] ") }
    // Only the critical line is kept. The exception appears as its class name alone, without its
    // message or a stack trace.
    assertEquals(listOf("event=OTA message=aborted exception=java.lang.IllegalStateException"), written)
  }

  @Test
  fun crashIsWrittenToACrashFileAndHandedOn() {
    val handedOn = mutableListOf<Throwable>()
    // Installed before the bridge initialises, so the bridge's crash handling wraps this one and
    // must pass each crash on to it.
    Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
    AilyLogBridge.initialize(context)
    val crash = IllegalStateException("boom token=secret")

    // Calls the installed handler directly instead of crashing a thread.
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

    val text = logDir.listFiles()!!.single { it.name.matches(Regex("crash_vunknown_${today}_[0-9-]+\\.log")) }.readText()
    assertTrue(text, text.contains("IllegalStateException: boom token=***") && text.contains("thread=${Thread.currentThread().name}"))
    // The same throwable is handed on exactly once.
    assertEquals(listOf<Throwable>(crash), handedOn)
  }

  @Test
  fun saveDeviceLogWritesTheDayDeviceLogFile() {
    AilyLog.initialize(context)

    val file = AilyLog.saveDeviceLog("boot ok\nserial=S1")!!
    AilyLog.saveDeviceLog("second upload")

    // Both calls write to one file per day, and the first call returns that file.
    assertEquals(File(logDir, "device_log_vunknown_$today.log"), file)
    val lines = file.readLines()
    assertEquals(listOf("boot ok", "serial=S1", "", "second upload"), lines.filterIndexed { i, _ -> i != 0 && i != 4 })
    assertTrue(lines[0].startsWith("===== ") && lines[4].startsWith("===== "))
  }

  @Test
  fun filesRollAtTheSizeLimitAndOldOrExcessFilesAreRemoved() {
    fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + offset * 86_400_000L))
    logDir.mkdirs()
    val expired = listOf("app_v1.0_${day(-5)}.log", "crash_v1.0_2000-01-01_00-00-00-000.log").map { File(logDir, it).apply { writeText("old") } }
    val kept = listOf("app_v1.0_${day(-4)}.log", "notes.txt").map { File(logDir, it).apply { writeText("kept") } }
    // A yesterday file of 600 bytes with the oldest modification time. It is expected to be
    // removed along with the expired files.
    val oldest = File(logDir, "app_v1.0_${day(-1)}.log").apply { writeText("x".repeat(600)); setLastModified(0) }
    // The checks below show the effect of these arguments: a file dated five days back goes, one
    // dated four days back stays, and each rolled file holds 1 to 300 bytes.
    val store = FileLogWriter(logDir, "pkg", "1.0", 5, 300, 1000, 100, 0)

    // Six 40-character messages are more than one file can hold, so writing rolls from today's
    // file into its _1 file.
    repeat(6) { store.writeLog("I", "Tag", "entry $it ".padEnd(40, '.'), null, "main") }

    assertTrue((expired + oldest).none { it.exists() } && kept.all { it.exists() })
    val rolled = listOf(File(logDir, "app_v1.0_$today.log"), File(logDir, "app_v1.0_${today}_1.log"))
    assertTrue(rolled.all { it.length() in 1..300 })
    // All six lines land across the two rolled files, and none is lost.
    assertEquals(6, rolled.sumOf { it.readLines().size })
  }
}
