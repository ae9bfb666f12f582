/*
 * Checks that the privacy call on the voiceprint_crypto channel sets and clears FLAG_SECURE on the
 * attached activity's window. The plugin is attached before DartSide is built, and secure() reads
 * the window flags again after each invoke.
 */
package app.device

import android.app.Activity
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import run.DartSide

@RunWith(RobolectricTestRunner::class)
class PrivacyFlagPluginTest {
  @Test
  fun privacySetsAndClearsFlagSecure() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val engine = FlutterEngine(activity)
    PrivacyFlagPlugin.attach(activity, engine.dartExecutor.binaryMessenger)
    val dart = DartSide(engine)
    // The infix and binds tighter than !=, so the flags are masked first and then compared with
    // zero.
    fun secure() = activity.window.attributes.flags and FLAG_SECURE != 0

    dart.invoke("com.galbelia/voiceprint_crypto", "privacy", mapOf("enabled" to true))
    assertEquals(true, secure())
    dart.invoke("com.galbelia/voiceprint_crypto", "privacy", mapOf("enabled" to false))
    assertEquals(false, secure())
  }
}
