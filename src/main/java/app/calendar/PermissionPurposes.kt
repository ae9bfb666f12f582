package app.calendar

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

/** The runtime permissions behind each purpose that Dart asks access for. */
object PermissionPurposes {
  /** Null for an unknown purpose; an empty list when nothing needs granting at run time. */
  fun permissionsFor(purpose: String, sdkVersion: Int): List<String>? = when (purpose) {
    "notifications" ->
      if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
    "installPackages" -> emptyList()
    "calendar" -> listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    "contacts" -> listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    "microphone" -> listOf(Manifest.permission.RECORD_AUDIO)
    "bluetooth" ->
      if (sdkVersion >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
      } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
      }
    "photos" ->
      if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
        listOf(Manifest.permission.READ_MEDIA_IMAGES)
      } else {
        listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
      }
    else -> null
  }

  /** The hardware a purpose cannot work without, if any. */
  fun requiredFeature(purpose: String): String? = when (purpose) {
    "microphone" -> PackageManager.FEATURE_MICROPHONE
    "bluetooth" -> PackageManager.FEATURE_BLUETOOTH_LE
    else -> null
  }
}
