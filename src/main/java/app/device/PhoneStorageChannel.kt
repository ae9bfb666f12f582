/*
 * Answers Flutter method-channel calls with the free and total bytes of the filesystem holding the
 * app's files directory. register installs the handler under a fixed channel name, and unregister
 * removes it by setting the handler to null. Only "read" is served; any other method gets
 * notImplemented.
 */
package app.device

import android.content.Context
import android.os.StatFs
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object PhoneStorageChannel {
  private const val CHANNEL = "cn.galbelia.app/phone_storage"

  fun register(context: Context, messenger: BinaryMessenger) {
    MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
      handleMethodCall(context, call, result)
    }
  }

  fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
    if (call.method != "read") {
      result.notImplemented()
      return
    }
    try {
      // StatFs can throw for an unusable path; the error sent back carries only the exception
      // class name under a fixed code.
      val stat = StatFs(context.filesDir.absolutePath)
      result.success(
        mapOf(
          "availableBytes" to stat.availableBytes,
          "totalBytes" to stat.totalBytes,
        )
      )
    } catch (error: Exception) {
      result.error("phone_storage_unavailable", error.javaClass.simpleName, null)
    }
  }

  fun unregister(messenger: BinaryMessenger) {
    MethodChannel(messenger, CHANNEL).setMethodCallHandler(null)
  }
}
