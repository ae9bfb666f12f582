/*
 * Registers PhoneCaptureChannel on a real FlutterEngine's messenger and calls it as Dart would. It
 * checks that capabilities reports both background capture and foreground service as true, and
 * that routeBuiltInMicrophone replies true.
 */
package app.calendar

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import run.DartSide

@RunWith(RobolectricTestRunner::class)
class PhoneCaptureChannelTest {
  @Test
  fun capabilitiesAndMicrophoneRoute() {
    val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    PhoneCaptureChannel.register(engine.dartExecutor.binaryMessenger)
    val dart = DartSide(engine)

    assertEquals(
      mapOf("backgroundCapture" to true, "foregroundService" to true),
      dart.invoke("cn.galbelia.app/phone_capture", "capabilities"),
    )
    assertEquals(true, dart.invoke("cn.galbelia.app/phone_capture", "routeBuiltInMicrophone"))
  }
}
