/*
 * Checks that the phone storage channel reports the files directory's space and that unregister
 * removes its handler. Each test builds its own engine over the Robolectric application and drives
 * it through DartSide.
 */
package app.device

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import run.DartSide

@RunWith(RobolectricTestRunner::class)
class PhoneStorageChannelTest {
  private val context = RuntimeEnvironment.getApplication()
  private val engine = FlutterEngine(context)
  private val dart = DartSide(engine)

  @Test
  fun readReturnsTheFilesFolderSpace() {
    // The stats must be registered for filesDir before read: 1000 total, 400 free and 300
    // available blocks.
    ShadowStatFs.registerStats(context.filesDir, 1000, 400, 300)
    PhoneStorageChannel.register(context, engine.dartExecutor.binaryMessenger)

    val reply = dart.invoke("cn.galbelia.app/phone_storage", "read") as Map<*, *>

    // The expected value uses the 300 available blocks, not the 400 free ones, so reporting free
    // space would fail here.
    assertEquals(300L * ShadowStatFs.BLOCK_SIZE, reply["availableBytes"])
    assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, reply["totalBytes"])
  }

  @Test
  fun unregisterLeavesNoHandler() {
    PhoneStorageChannel.register(context, engine.dartExecutor.binaryMessenger)
    PhoneStorageChannel.unregister(engine.dartExecutor.binaryMessenger)

    // call returns a pending reply that is polled below; with no handler the channel answers
    // notImplemented instead of an error.
    val reply = dart.call("cn.galbelia.app/phone_storage", "read")
    DartSide.pumpUntil(5_000) { reply.done }
    assertEquals(true, reply.notImplemented)
  }
}
