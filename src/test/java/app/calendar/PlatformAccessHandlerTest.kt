/*
 * Drives PlatformAccessHandler over its method channel as Dart would, inside a Robolectric
 * activity. Shadows stand in for the permission dialog, the package manager's features and the
 * settings screens the handler starts. check replies with a map whose status names the purpose's
 * state, for example notDetermined, granted, denied, blocked or unavailable. request replies only
 * after onRequestPermissionsResult reaches the handler. openSettings starts one settings screen
 * for each purpose. The call, status and requestAnswered helpers keep the channel name and the
 * dialog handling in one place.
 */
package app.calendar

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import run.DartSide

@RunWith(RobolectricTestRunner::class)
class PlatformAccessHandlerTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val engine = FlutterEngine(activity)
  private val dart = DartSide(engine)
  /**
   * The handler is registered on the same engine messenger that DartSide drives, and it is given
   * the activity it uses to ask for permissions and start screens.
   */
  private val handler = PlatformAccessHandler(activity).also { it.register(engine.dartExecutor.binaryMessenger) }
  private val packages = shadowOf(activity.packageManager)

  private fun call(method: String, purpose: String?) = dart.call("cn.galbelia.app/platform_access", method, mapOf("purpose" to purpose))

  private fun status(purpose: String) =
    (dart.invoke("cn.galbelia.app/platform_access", "check", mapOf("purpose" to purpose)) as Map<*, *>)["status"]

  /** Sends a request and answers the system dialog as the user would; returns the reply. */
  private fun requestAnswered(purpose: String, grant: Boolean): Any? {
    // call returns a pending reply rather than waiting, because the reply can only arrive after
    // the permission result is delivered below.
    val reply = call("request", purpose)
    // Pumping lets the handler run and ask for permissions before the shadow's last request is
    // read.
    DartSide.pump(50)
    val asked = shadowOf(activity).lastRequestedPermission
    if (grant) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
    val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // The handler is not called back by itself here, so the result is handed over directly, with
    // the same request code and one answer for each permission that was asked.
    handler.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { answer })
    DartSide.pumpUntil(5_000) { reply.done }
    return (reply.value as Map<*, *>)["status"]
  }

  @Test
  fun requestIsAnsweredByTheUsersChoice() {
    assertEquals("notDetermined", status("calendar"))
    assertEquals("granted", requestAnswered("calendar", grant = true))
    assertEquals(listOf(READ_CALENDAR, WRITE_CALENDAR), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    // Refused once, the dialog may come again; refused for good, it may not.
    packages.setShouldShowRequestPermissionRationale(READ_CONTACTS, true)
    packages.setShouldShowRequestPermissionRationale(WRITE_CONTACTS, true)
    assertEquals("denied", requestAnswered("contacts", grant = false))
    assertEquals("blocked", requestAnswered("photos", grant = false))

    // This first request is never answered, so the microphone request arrives while a dialog is
    // still pending and fails with access_request_busy.
    call("request", "notifications")
    val second = call("request", "microphone")
    DartSide.pumpUntil(5_000) { second.done }
    assertEquals("access_request_busy", second.error!!.code)
  }

  @Test
  fun checkNamesTheStatusOfEachPurpose() {
    // The microphone needs both the feature and the grant to read granted. installPackages reads
    // blocked once the package may not request installs.
    packages.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
    shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
    packages.setCanRequestPackageInstalls(false)
    val expected = mapOf(
      "notifications" to "notDetermined", "installPackages" to "blocked", "calendar" to "notDetermined",
      "contacts" to "notDetermined", "microphone" to "granted", "bluetooth" to "unavailable", "photos" to "notDetermined",
    )
    assertEquals(expected, expected.keys.associateWith(::status))
    // A purpose the handler does not know makes check fail with access_purpose_unknown instead of
    // returning a status.
    val unknown = assertThrows(FlutterException::class.java) { status("camera") }
    assertEquals("access_purpose_unknown", unknown.code)
  }

  @Test
  fun openSettingsShowsThePurposesScreen() {
    // Each openSettings call replies true and starts exactly one activity, whose action is read in
    // turn. The calendar purpose ends on the app details screen.
    val screens = listOf("notifications", "installPackages", "calendar").map { purpose ->
      assertEquals(true, dart.invoke("cn.galbelia.app/platform_access", "openSettings", mapOf("purpose" to purpose)))
      shadowOf(activity).nextStartedActivity.action
    }
    assertEquals(
      listOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
      screens,
    )
  }
}
