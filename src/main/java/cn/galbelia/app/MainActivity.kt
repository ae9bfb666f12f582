/*
 * Wires a Flutter engine to native channels for the life of the activity. Configuring the engine
 * opens a reminder navigation channel and attaches each native plugin on the engine's messenger.
 * Cleaning up detaches them all before the base teardown runs. A local target carried as an intent
 * extra reaches Dart once through a "takeInitial" pull, and later intents are pushed with "open".
 * Permission results go to the access handler first and reach the base class only when the handler
 * does not claim them.
 */
package cn.galbelia.app

import android.content.Context
import android.content.Intent
import app.calendar.PhoneCaptureChannel
import app.calendar.PlatformAccessHandler
import app.calendar.SystemCalendarPlugin
import app.device.DeviceChannel
import app.device.PayPlugin
import app.device.PhoneStorageChannel
import app.device.PrivacyFlagPlugin
import app.media.ImageEncoder
import app.media.MediaAlbumPlugin
import app.reminder.ReminderPlugin
import app.update.AppUpdatePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

open class MainActivity : FlutterActivity() {
    private var deviceChannel: DeviceChannel? = null
    private var permissionHandler: PlatformAccessHandler? = null
    private var mediaAlbum: MediaAlbumPlugin? = null
    private var reminderChannel: MethodChannel? = null
    /**
     * Set by the first "takeInitial" call and cleared on engine cleanup. Until it is set, new
     * intents are only stored, so the pending pull reads the latest one.
     */
    private var initialDelivered = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        superConfigureFlutterEngine(flutterEngine)

        val messenger = messengerOf(flutterEngine)
        reminderChannel = MethodChannel(messenger, "galbelia/reminder_navigation").apply {
            setMethodCallHandler { call, result ->
                if (call.method == "takeInitial") {
                    initialDelivered = true
                    // Reads whichever intent is current, which onNewIntent keeps updated, and
                    // yields null when that intent carries no valid target.
                    result.success(extractLocalTarget(intent))
                } else {
                    result.notImplemented()
                }
            }
        }
        PrivacyFlagPlugin.attach(this, messenger)
        ReminderPlugin.register(appContext(), messenger)
        AppUpdatePlugin.register(this, messenger)
        PhoneStorageChannel.register(appContext(), messenger)
        OmiAudioImportPlugin.register(messenger)
        ImageEncoder.attach(messenger)
        PayPlugin.registerChannel(this, messenger)
        PhoneCaptureChannel.register(messenger)
        SystemCalendarPlugin.attach(appContext(), messenger)
        // Kept in a field because onRequestPermissionsResult forwards results to it and cleanup
        // disposes it.
        permissionHandler = createPermissionHandler().also {
            it.register(messenger)
        }
        mediaAlbum = MediaAlbumPlugin(appContext()).also {
            it.attachToMessenger(messenger)
        }
        deviceChannel = createDeviceChannel(messenger).also {
            it.start()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that a later "takeInitial" reads this one rather than the
        // launch intent.
        setIntent(intent)
        // Nothing is pushed before Dart has made its pull; the extra stays on the stored intent
        // for "takeInitial" to return.
        if (!initialDelivered) return
        extractLocalTarget(intent)?.let { target ->
            reminderChannel?.invokeMethod("open", target)
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = messengerOf(flutterEngine)
        reminderChannel?.setMethodCallHandler(null)
        reminderChannel = null
        // Reset so that a later engine starts again by pulling its initial target instead of
        // receiving pushes.
        initialDelivered = false
        PrivacyFlagPlugin.detach(messenger)
        ReminderPlugin.unregister(messenger)
        AppUpdatePlugin.unregister(messenger)
        PhoneStorageChannel.unregister(messenger)
        OmiAudioImportPlugin.unregister(messenger)
        ImageEncoder.detach(messenger)
        PayPlugin.unregisterChannel(messenger)
        PhoneCaptureChannel.unregister(messenger)
        SystemCalendarPlugin.detach(messenger)
        permissionHandler?.dispose()
        permissionHandler = null
        mediaAlbum?.detach()
        mediaAlbum = null
        deviceChannel?.close()
        deviceChannel = null
        superCleanUpFlutterEngine(flutterEngine)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // A true return means the handler took the request; a null handler or a false return falls
        // through to the base class.
        if (permissionHandler?.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults,
            ) == true
        ) {
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // 以下方法可在子类中替换。
    open fun superCleanUpFlutterEngine(engine: FlutterEngine) {
        super.cleanUpFlutterEngine(engine)
    }

    open fun superConfigureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)
    }

    open fun createDeviceChannel(messenger: BinaryMessenger): DeviceChannel =
        DeviceChannel(appContext(), messenger)

    open fun createPermissionHandler(): PlatformAccessHandler = PlatformAccessHandler(this)

    open fun appContext(): Context = applicationContext

    open fun messengerOf(engine: FlutterEngine): BinaryMessenger =
        engine.dartExecutor.binaryMessenger

    private fun extractLocalTarget(intent: Intent?): String? {
        // The extra is removed right after it is read, so it is gone even when the checks below
        // reject the value.
        val raw = intent?.getStringExtra(EXTRA_LOCAL_TARGET) ?: return null
        // 一次性消费。
        intent.removeExtra(EXTRA_LOCAL_TARGET)
        val value = raw.trim()
        // Accepts only a trimmed value of 2 to 4096 characters wrapped in braces. For example, "
        // {} " trims to "{}" (length 2) and passes, while "{" (length 1) or "[1]" is rejected.
        if (value.length !in 2..MAX_LOCAL_TARGET_LENGTH ||
            !value.startsWith("{") ||
            !value.endsWith("}")
        ) return null
        return value
    }

    companion object {
        private const val EXTRA_LOCAL_TARGET = "galbelia_local_target"
        private const val MAX_LOCAL_TARGET_LENGTH = 4096
    }
}
