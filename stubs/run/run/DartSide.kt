// The Dart side of the Flutter stand-in, for runs and tests: it sends method calls on channels as
// Dart code does, listens on event channels, answers native invokeMethod calls, and pumps the main
// looper while it waits, so that replies which come later arrive.
package run

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class DartSide(private val messenger: DartMessenger) {
  constructor(engine: FlutterEngine) : this(engine.dartExecutor.dartMessenger)

  private val codec = StandardMethodCodec.INSTANCE

  /** A reply still to come: a value, a FlutterException, or notImplemented (no handler answered). */
  class Reply {
    @Volatile var done = false
    @Volatile var value: Any? = null
    @Volatile var error: FlutterException? = null
    @Volatile var notImplemented = false
  }

  /** What an event channel sent while listened to: values, and FlutterExceptions for errors. */
  class Events {
    val items = CopyOnWriteArrayList<Any?>()
  }

  fun call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    messenger.handleMessageFromDart(channel, codec.encodeMethodCall(MethodCall(method, arguments))) { bytes ->
      if (bytes == null) {
        reply.notImplemented = true
      } else {
        try {
          reply.value = codec.decodeEnvelope(bytes)
        } catch (e: FlutterException) {
          reply.error = e
        }
      }
      reply.done = true
    }
    return reply
  }

  /** Calls and waits; returns the value, throws the FlutterException, or throws for notImplemented. */
  fun invoke(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 10_000): Any? {
    val reply = call(channel, method, arguments)
    check(pumpUntil(timeoutMs) { reply.done }) { "$channel $method: no reply in $timeoutMs ms" }
    reply.error?.let { throw it }
    check(!reply.notImplemented) { "$channel $method: not implemented" }
    return reply.value
  }

  fun listen(channel: String, arguments: Any? = null): Events {
    val events = Events()
    messenger.setDartHandler(channel) { bytes, _ ->
      try {
        events.items += codec.decodeEnvelope(bytes)
      } catch (e: FlutterException) {
        events.items += e
      }
    }
    invoke(channel, "listen", arguments)
    return events
  }

  fun cancel(channel: String, arguments: Any? = null) {
    invoke(channel, "cancel", arguments)
    messenger.setDartHandler(channel, null)
  }

  /** Answers native invokeMethod calls on channel; each call is also kept in [calls]. */
  fun onCall(channel: String, answer: (MethodCall) -> Any? = { null }): MutableList<MethodCall> {
    val calls = CopyOnWriteArrayList<MethodCall>()
    messenger.setDartHandler(channel) { bytes, reply ->
      val call = codec.decodeMethodCall(bytes)
      calls += call
      reply.reply(codec.encodeSuccessEnvelope(answer(call)))
    }
    return calls
  }

  companion object {
    /** Runs the main looper, its clock kept in step with real time, until done() or the timeout. */
    fun pumpUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
      val looper = shadowOf(Looper.getMainLooper())
      val deadline = System.nanoTime() + timeoutMs * 1_000_000
      var last = System.nanoTime()
      while (true) {
        looper.idle()
        if (done()) return true
        if (System.nanoTime() > deadline) return false
        Thread.sleep(2)
        val now = System.nanoTime()
        looper.idleFor(Duration.ofNanos(now - last))
        last = now
      }
    }

    fun pump(ms: Long) {
      pumpUntil(ms) { false }
    }
  }
}
