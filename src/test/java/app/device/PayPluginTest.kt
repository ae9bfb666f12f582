/*
 * Drives the payment method channel from a simulated Dart side under Robolectric and checks the
 * shape of each reply. Every test instance builds its own activity and Flutter engine. register()
 * attaches the plugin to that engine's messenger before each test, so every invoke reaches a live
 * handler. The Alipay case passes the SDK's answer back as a map, the WeChat case expects exactly
 * launched false, and missing fields must fail with invalid_args. The WeChat entry activity must
 * finish itself when created.
 */
package app.device

import android.app.Activity
import cn.galbelia.app.wxapi.WXPayEntryActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import run.DartSide

@RunWith(RobolectricTestRunner::class)
class PayPluginTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val engine = FlutterEngine(activity)
  private val dart = DartSide(engine)

  @Before
  fun register() {
    // Registration needs both the activity and the engine's messenger, so it runs after the fields
    // are built and before each test body.
    PayPlugin.registerChannel(activity, engine.dartExecutor.binaryMessenger)
  }

  @Test
  fun alipayHandsTheOrderToTheSdkAndReturnsItsUnpaidAnswer() {
    // The SDK refuses a second request within 3 s of device uptime; Robolectric's clock starts at 0.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
    // The order string is handed over unchanged; the test only needs some reply map to come back.
    val reply = dart.invoke(CHANNEL, "alipay", mapOf("orderString" to "app_id=1&biz_content=%7B%7D&sign=x"), 60_000) as Map<*, *>
    assertTrue(reply.containsKey("resultStatus"))
    // Any resultStatus except "9000" passes, so the test holds for whichever such answer the SDK
    // gives here.
    assertNotEquals("9000", reply["resultStatus"])
  }

  @Test
  fun wechatSendsThePayRequestAndReportsItWasNotLaunched() {
    val order = mapOf(
      "appId" to "wx0", "partnerId" to "p", "prepayId" to "pre", "nonceStr" to "n", "timeStamp" to "1", "sign" to "s",
    )
    // The reply must equal this one-key map exactly, so an extra key in the reply would fail the
    // test.
    assertEquals(mapOf("launched" to false), dart.invoke(CHANNEL, "wechat", order))
  }

  @Test
  fun missingArgumentsAreInvalid() {
    // An empty map for alipay and a map with only appId for wechat each lack required fields.
    for ((method, args) in listOf("alipay" to mapOf<String, Any>(), "wechat" to mapOf("appId" to "wx0"))) {
      // If the call succeeds, exceptionOrNull is null and the cast to a non-null FlutterException
      // throws, which fails the test.
      val e = runCatching { dart.invoke(CHANNEL, method, args) }.exceptionOrNull() as FlutterException
      assertEquals("invalid_args", e.code)
    }
  }

  @Test
  fun theWechatEntryActivityClosesWhenNothingHandlesTheIntent() {
    // Only create() runs, so isFinishing must already be true by the end of onCreate.
    val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
    assertTrue(entry.isFinishing)
  }

  private companion object {
    const val CHANNEL = "cn.galbelia.app/app_pay"
  }
}
