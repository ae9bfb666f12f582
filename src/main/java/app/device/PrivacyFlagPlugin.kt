/*
 * Connects a Flutter method channel to the activity window. attach routes calls to
 * handleMethodCall, which sets or clears the secure window flag for the "privacy" method and
 * answers not-implemented for any other method. detach removes the handler.
 */
package app.device

import android.app.Activity
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 隐私模式处理插件，通过 FLAG_SECURE 防止截屏/录屏。
 */
object PrivacyFlagPlugin {
  fun handleMethodCall(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "privacy" -> {
        // Only a Boolean true enables the flag; a missing, null or non-Boolean argument clears it.
        val enabled = call.argument<Any>("enabled") == true
        if (enabled) {
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  fun attach(activity: Activity, messenger: BinaryMessenger) {
    MethodChannel(messenger, "com.galbelia/voiceprint_crypto").setMethodCallHandler { call, result ->
      handleMethodCall(activity, call, result)
    }
  }

  fun detach(messenger: BinaryMessenger) {
    // Passing null unregisters the handler on the same channel name that attach used.
    MethodChannel(messenger, "com.galbelia/voiceprint_crypto").setMethodCallHandler(null)
  }
}
