/*
 * Bridges Flutter permission queries to Android runtime permissions, grouped by purpose.
 * onMethodCall maps a purpose to permissions through PermissionPurposes, then checks status,
 * requests permissions or opens a settings screen. A request is stored in pending and answered
 * later, so the Activity must forward onRequestPermissionsResult here; that callback records
 * denials in shared preferences and replies with a freshly computed status. The stored flags let
 * getPermissionStatus tell a never-asked permission from one the system now refuses to prompt for.
 */
package app.calendar

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PlatformAccessHandler(
  private val activity: Activity,
  private val sdkVersion: Int = Build.VERSION.SDK_INT,
) : MethodChannel.MethodCallHandler {
  /**
   * Keeps the full permission list, not just the missing ones, so the reply is computed over every
   * permission of the purpose.
   */
  private class PendingRequest(
    val purpose: String,
    val permissions: List<String>,
    val result: MethodChannel.Result,
  )

  companion object {
    private const val CHANNEL = "cn.galbelia.app/platform_access"
    /**
     * Results with any other code are left for the caller to route elsewhere.
     */
    private const val REQUEST_CODE = 20289
  }

  /**
   * Holds one boolean per permission name, true once it has been denied; a later grant removes the
   * entry.
   */
  private val preferences: SharedPreferences =
    activity.applicationContext.getSharedPreferences("galbelia_platform_access", Context.MODE_PRIVATE)
  private var channel: MethodChannel? = null
  private var pending: PendingRequest? = null

  fun register(messenger: BinaryMessenger) {
    channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(this) }
  }

  fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ): Boolean {
    if (requestCode != REQUEST_CODE) return false
    // The code is ours, so the result counts as consumed even with nothing waiting for it.
    val request = pending ?: return true
    pending = null
    // An empty result array, as when the dialog is interrupted, leaves the stored flags untouched.
    if (grantResults.isNotEmpty()) {
      val editor = preferences.edit()
      permissions.forEachIndexed { index, permission ->
        when (grantResults.getOrNull(index)) {
          PackageManager.PERMISSION_GRANTED -> editor.remove(permission)
          PackageManager.PERMISSION_DENIED -> editor.putBoolean(permission, true)
        }
      }
      editor.apply()
    }
    request.result.success(mapOf("status" to checkStatus(request.purpose, request.permissions).wireValue))
    return true
  }

  fun dispose() {
    channel?.setMethodCallHandler(null)
    channel = null
    // Fails the waiting Dart call rather than leaving it unanswered.
    pending?.result?.error("access_host_unavailable", "engine detached", null)
    pending = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val purpose = call.argument<String>("purpose")
    // A missing or unknown purpose is rejected before dispatch, so even an unsupported method name
    // gets this error instead of notImplemented.
    val permissions = purpose?.let { PermissionPurposes.permissionsFor(it, sdkVersion) }
      ?: return result.error("access_purpose_unknown", purpose, null)
    when (call.method) {
      "request" -> requestPermissions(purpose, permissions, result)
      "check" -> result.success(mapOf("status" to checkStatus(purpose, permissions).wireValue))
      "openSettings" -> result.success(openSettings(purpose))
      else -> result.notImplemented()
    }
  }

  private fun requestPermissions(
    purpose: String,
    permissions: List<String>,
    result: MethodChannel.Result,
  ) {
    // Only one request may be in flight; a second one fails at once.
    if (pending != null) return result.error("access_request_busy", purpose, null)
    val status = checkStatus(purpose, permissions)
    // Any other status, such as GRANTED or BLOCKED, is returned without showing a dialog.
    if (status != PermissionStatus.NOT_DETERMINED && status != PermissionStatus.DENIED) {
      return result.success(mapOf("status" to status.wireValue))
    }
    // Example: with two permissions of which one is granted, only the other is requested, yet the
    // reply still covers both.
    val missing = permissions.filterNot(::isPermissionGranted)
    if (activity.isFinishing || activity.isDestroyed) {
      return result.error("access_host_unavailable", purpose, null)
    }
    // Set before the call because the answer arrives later through onRequestPermissionsResult.
    pending = PendingRequest(purpose, permissions, result)
    ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
  }

  private fun checkStatus(purpose: String, permissions: List<String>): PermissionStatus {
    // A missing hardware feature wins over every permission check.
    PermissionPurposes.requiredFeature(purpose)?.let {
      if (!activity.packageManager.hasSystemFeature(it)) return PermissionStatus.UNAVAILABLE
    }
    // The status with the highest ordinal across all permissions wins.
    val permissionStatus =
      permissions.map(::getPermissionStatus).maxByOrNull { it.ordinal } ?: PermissionStatus.GRANTED
    // A granted permission still reports BLOCKED when the user has switched notifications off for
    // the app.
    if (purpose == "notifications" &&
      permissionStatus == PermissionStatus.GRANTED &&
      !NotificationManagerCompat.from(activity).areNotificationsEnabled()
    ) {
      return PermissionStatus.BLOCKED
    }
    // From API 26 installing packages depends on a per-app settings toggle, which is checked here.
    if (purpose == "installPackages" &&
      sdkVersion >= Build.VERSION_CODES.O &&
      !activity.packageManager.canRequestPackageInstalls()
    ) {
      return PermissionStatus.BLOCKED
    }
    return permissionStatus
  }

  /**
   * Never denied gives NOT_DETERMINED; denied with a rationale gives DENIED; denied without a
   * rationale means the system will no longer prompt, so BLOCKED.
   */
  private fun getPermissionStatus(permission: String): PermissionStatus = when {
    isPermissionGranted(permission) -> PermissionStatus.GRANTED
    !preferences.getBoolean(permission, false) -> PermissionStatus.NOT_DETERMINED
    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> PermissionStatus.DENIED
    else -> PermissionStatus.BLOCKED
  }

  private fun isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

  /**
   * Picks the most specific settings screen for the purpose, with app details as the fallback, and
   * returns false when no activity can handle the intent.
   */
  private fun openSettings(purpose: String): Boolean {
    val intent = when {
      purpose == "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
      purpose == "installPackages" &&
        sdkVersion >= Build.VERSION_CODES.O ->
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", activity.packageName, null))
      else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
    }
    return try {
      activity.startActivity(intent)
      true
    } catch (_: ActivityNotFoundException) {
      false
    }
  }
}
