package app.device

import android.Manifest
import io.flutter.embedding.engine.FlutterEngine
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.DartSide
import stubs.recorder.StandInRecorder

/** The device channel as MainActivity starts it, on a stand-in engine, beside the stand-in recorder. */
class DeviceRig(val recorder: StandInRecorder = StandInRecorder()) {
  val context = RuntimeEnvironment.getApplication()
  val engine = FlutterEngine(context)
  val dart = DartSide(engine)
  val owner = DeviceChannel(context, engine.dartExecutor.binaryMessenger)
  val events: DartSide.Events

  init {
    // Scan and connect permissions are granted before the recorder is installed and the channel
    // started.
    shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    recorder.install()
    owner.start()
    check(DartSide.pumpUntil(30_000) { DeviceController.activeInstance?.closed == false }) { "controller not active" }
    events = dart.listen(EVENTS)
  }

  /**
   * scopeId comes first in the merge, so an args entry named scopeId overrides the default scope.
   */
  fun call(method: String, args: Map<String, Any?> = emptyMap(), timeoutMs: Long = 20_000): Any? =
    dart.invoke(CHANNEL, method, mapOf("scopeId" to SCOPE) + args, timeoutMs)

  /** Activates the scope and connects to the recorder. */
  fun connect(): DeviceRig {
    call("activateScope")
    call("connect", mapOf("id" to recorder.address))
    return this
  }

  @Suppress("UNCHECKED_CAST")
  fun eventsOf(kind: String) = events.items.filterIsInstance<Map<String, Any?>>().filter { it["kind"] == kind }

  /** Waits for an event of [kind] that [match] accepts. */
  fun awaitEvent(kind: String, timeoutMs: Long = 10_000, match: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
    // Pumps until some matching event exists, then returns the earliest match, which may predate
    // the wait.
    check(DartSide.pumpUntil(timeoutMs) { eventsOf(kind).any(match) }) { "no $kind event in ${eventsOf(kind)}" }
    return eventsOf(kind).first(match)
  }

  fun close() {
    owner.close()
    check(DartSide.pumpUntil(10_000) { DeviceController.activeInstance == null }) { "controller still active" }
  }

  companion object {
    const val CHANNEL = "cn.galbelia/evvevia"
    const val EVENTS = "cn.galbelia/evvevia/events"
    const val SCOPE = "scope-1"
  }
}
