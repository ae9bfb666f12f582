/*
 * Answers calls on a Flutter method channel with fixed replies: a capabilities map with both flags
 * true, true for microphone routing, and not-implemented for anything else.
 */
package app.calendar

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object PhoneCaptureChannel {
  fun register(messenger: BinaryMessenger) {
    MethodChannel(messenger, "cn.galbelia.app/phone_capture")
      .setMethodCallHandler(::handleCall)
  }

  /**
   * Setting a null handler on a new channel object with the same name detaches whatever register
   * installed.
   */
  fun unregister(messenger: BinaryMessenger) {
    MethodChannel(messenger, "cn.galbelia.app/phone_capture").setMethodCallHandler(null)
  }

  @JvmStatic
  fun handleCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "capabilities" ->
        result.success(mapOf("backgroundCapture" to true, "foregroundService" to true))
      "routeBuiltInMicrophone" -> result.success(true)
      else -> result.notImplemented()
    }
  }
}
