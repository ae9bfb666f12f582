/*
 * Connects the AilyLog SDK logging to the app's own AppLogger. The first call to initialize
 * configures AilyLog with logcat and file output off and device-log redaction on. It also installs
 * one sink that re-tags each entry and forwards it to the matching AppLogger level. Later calls
 * return without touching the SDK.
 */
package app.device

import android.content.Context
import cn.evvevia.logging.AilyLog
import cn.evvevia.logging.AilyLogConfig
import cn.evvevia.logging.AilyLogEntry
import cn.evvevia.logging.AilyLogLevel
import cn.evvevia.logging.LogSink
import java.util.concurrent.atomic.AtomicBoolean

object AilyLogBridge {
    private val initialized = AtomicBoolean(false)

    fun initialize(context: Context) {
        // compareAndSet lets exactly one caller, even among concurrent ones, pass; every other
        // call returns here.
        if (!initialized.compareAndSet(false, true)) return
        // The application context is passed so the SDK never holds on to an Activity.
        AilyLog.initialize(context.applicationContext, AilyLogConfig(
            logcatEnabled = false,
            fileEnabled = false,
            redactDeviceLogs = true,
            sinkMinLevel = AilyLogLevel.WARN,
            sinks = listOf(object : LogSink {
                override fun log(entry: AilyLogEntry) {
                    // The prefix keeps SDK entries apart from app entries, e.g. tag "Ble" becomes
                    // "AilySDK/Ble".
                    val tag = "AilySDK/${entry.tag}"
                    when (entry.level) {
                        AilyLogLevel.DEBUG -> AppLogger.logDebug(tag) { entry.message }
                        AilyLogLevel.INFO -> AppLogger.logInfo(tag) { entry.message }
                        AilyLogLevel.WARN -> AppLogger.logWarning(tag, entry.throwable) { entry.message }
                        // CRITICAL is logged at error level, since AppLogger has no higher level
                        // used here.
                        AilyLogLevel.ERROR, AilyLogLevel.CRITICAL -> AppLogger.logError(tag, entry.throwable) { entry.message }
                    }
                }
            }),
        ))
    }
}
