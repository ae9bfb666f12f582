/*
 * Tests MainActivity's navigation channel, which hands Dart the launch target once and pushes
 * later targets as open calls, and checks that every channel it registers answers only while the
 * activity lives. launch builds the activity with an optional target extra and keeps its
 * controller. @After destroys any still alive and waits for DeviceController.activeInstance to
 * clear. DartSide plays Dart's part, calling methods on a channel and recording calls the app
 * makes to it.
 */
package cn.galbelia.app

import android.content.Intent
import app.device.DeviceController
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import run.DartSide

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val context = RuntimeEnvironment.getApplication()
  private val launched = mutableListOf<ActivityController<out MainActivity>>()

  /**
   * A null target leaves the extra out entirely, which is the case the early-intent test uses.
   */
  private fun launch(target: String?) =
    Robolectric.buildActivity(
      MainActivity::class.java,
      Intent(context, MainActivity::class.java).apply { target?.let { putExtra("galbelia_local_target", it) } },
    ).setup().also { launched += it }

  /** Each activity is destroyed, so that its device controller leaves the active place to the next. */
  @After
  fun destroy() {
    // Skips activities a test has already destroyed itself, as the channel test does.
    launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    // The result is not checked; this only gives the controller time to clear.
    DartSide.pumpUntil(10_000) { DeviceController.activeInstance == null }
  }

  @Test
  fun takeInitialReadsTheLaunchTargetOnceThenNewIntentsArePushed() {
    // Leading and trailing spaces around the braced target are trimmed away, as the first
    // takeInitial shows.
    val controller = launch("  {\"a\":1} ")
    val dart = DartSide(controller.get().flutterEngine!!)
    val opened = dart.onCall(NAVIGATION)
    assertEquals("{\"a\":1}", dart.invoke(NAVIGATION, "takeInitial"))
    // The launch target is handed over only once; a second takeInitial gives null.
    assertNull(dart.invoke(NAVIGATION, "takeInitial"))

    controller.newIntent(Intent().putExtra("galbelia_local_target", "{\"b\":2}"))
    // A target that is not braced is dropped, so only the first new intent becomes an open call.
    controller.newIntent(Intent().putExtra("galbelia_local_target", "not braced"))
    assertTrue(DartSide.pumpUntil(5_000) { opened.isNotEmpty() })
    // Pumps a little longer so the second intent would have arrived if it had been pushed.
    DartSide.pump(50)
    assertEquals(listOf("open" to "{\"b\":2}"), opened.map { it.method to it.arguments })

    assertEquals("{}", DartSide(launch("{}").get().flutterEngine!!).invoke(NAVIGATION, "takeInitial"))
    // A braced target of 4,097 characters is refused, so takeInitial gives null.
    assertNull(DartSide(launch("{" + "x".repeat(4095) + "}").get().flutterEngine!!).invoke(NAVIGATION, "takeInitial"))
  }

  @Test
  fun anIntentBeforeTakeInitialWaitsForIt() {
    val controller = launch(null)
    val dart = DartSide(controller.get().flutterEngine!!)
    val opened = dart.onCall(NAVIGATION)
    // Nothing is pushed before takeInitial has been called. The early target is held and returned
    // by takeInitial instead.
    controller.newIntent(Intent().putExtra("galbelia_local_target", "{\"early\":1}"))
    DartSide.pump(50)
    assertTrue(opened.isEmpty())
    assertEquals("{\"early\":1}", dart.invoke(NAVIGATION, "takeInitial"))
  }

  @Test
  fun everyRegisteredChannelAnswersUntilTheActivityIsDestroyed() {
    // MainActivity's channels go on a messenger of their own, which outlives the engine, so that a
    // channel its cleanup leaves registered would still answer.
    val controller = Robolectric.buildActivity(OwnMessengerActivity::class.java).setup().also { launched += it }
    // Waits for this activity's own controller to become active and open. The result is not
    // checked.
    DartSide.pumpUntil(10_000) { DeviceController.activeInstance?.closed == false }
    val dart = DartSide(controller.get().messenger)
    val plugins = DartSide(controller.get().flutterEngine!!)
    val calls = listOf(
      NAVIGATION to "takeInitial",
      "com.galbelia/voiceprint_crypto" to "privacy",
      "galbelia/private_reminders" to "nativeQueue",
      "mcumgr_flutter/method_channel" to "readImageList",
      "cn.galbelia.app/phone_storage" to "read",
      "com.omi/audio_import" to "formats",
      "cn.galbelia.app/image_encoder" to "encode",
      "cn.galbelia.app/app_pay" to "wechat",
      "cn.galbelia.app/phone_capture" to "capabilities",
      "cn.galbelia.app/system_calendar" to "listCalendars",
      "cn.galbelia.app/platform_access" to "check",
      "cn.galbelia.app/media_album" to "saveImage",
      "cn.galbelia/evvevia" to "isConnected",
    )
    // The contacts channel is reached through the engine's messenger, and the others through the
    // activity's own messenger.
    val registered = calls.map { (channel, method) -> dart to (channel to method) } +
      (plugins to ("cn.galbelia.app/contacts" to "accounts.getAll"))
    for ((side, call) in registered) {
      val reply = side.call(call.first, call.second, mapOf<String, Any?>())
      assertTrue("$call", DartSide.pumpUntil(10_000) { reply.done })
      // Any reply other than not-implemented counts as answered, so an error reply passes.
      assertFalse("$call has no handler", reply.notImplemented)
    }

    controller.pause().stop().destroy()
    for ((side, call) in registered) {
      val reply = side.call(call.first, call.second, mapOf<String, Any?>())
      assertTrue(DartSide.pumpUntil(5_000) { reply.done })
      // After destroy, every call comes back not-implemented, meaning each handler was
      // unregistered.
      assertTrue("$call still answers", reply.notImplemented)
    }
  }

  /**
   * Sends the channels to a DartMessenger held by the activity, which stays usable after the
   * engine goes.
   */
  class OwnMessengerActivity : MainActivity() {
    val messenger = DartMessenger()

    override fun messengerOf(engine: FlutterEngine): BinaryMessenger = messenger
  }

  private companion object {
    const val NAVIGATION = "galbelia/reminder_navigation"
  }
}
