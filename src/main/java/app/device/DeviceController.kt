/*
 * Bridges a Flutter method channel and event channel to one recorder device backend. Incoming
 * calls are first screened against retirement and OTA state, then routed by name into handler
 * groups. Device commands run one at a time under operationMutex on the IO dispatcher and reply
 * exactly once with a value or a mapped error code. Outgoing events pass through emitEvent, which
 * stamps them and posts them to the main thread; a session generation counter lets queued events
 * from an older session be dropped. One instance per process holds the companion lock. Retirement
 * cancels the scope's children, except the OTA job, and drains them in one shared Deferred.
 */
package app.device

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * deviceFactory returns presetDevice when one is passed, and otherwise builds a
 * RecorderBleController from context. It is only invoked by getOrCreateDeviceClient, and only
 * while no device is held.
 */
class DeviceController(
  val context: Context,
  private val messenger: BinaryMessenger,
  private val presetDevice: RecorderBackend? = null,
  val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
  val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  val decoderFactory: () -> OpusDecoder = { OpusPcmProcessor() },
  val gattCloseBackoff: suspend (Long) -> Unit = { delayMs -> delay(delayMs) },
  private val deviceFactory: () -> RecorderBackend = { presetDevice ?: RecorderBleController(context) },
  val clientRetirementPool: ConnectionRetirement = ConnectionRetirement.getInstance(),
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  // activeLock guards activeInstance and is shared by every controller in the process.
  // tryBecomeActive claims the slot, and checkScopeActive rejects commands from any instance that
  // no longer owns it.
  companion object {
    val activeLock = Any()
    var activeInstance: DeviceController? = null
  }

  // Set by onListen and cleared by onCancel and dispose. Every delivery path reads it on the main
  // thread and does nothing while it is null.
  @Volatile var eventSink: EventChannel.EventSink? = null
    private set
  // Pairs registerReceiver with unregisterReceiver so the receiver is never registered twice.
  // Android throws when an unregistered receiver is removed, so this flag matters.
  private var receiverRegistered = false
  // Parent of the two waveform coroutines, so cancelling it stops both. It is read and replaced
  // under synchronized(this).
  @Volatile var streamJob: Job? = null
  var scanJob: Job? = null
  var scanId: String? = null
    private set
  // Compared with call arguments by validateRecordingIdentity and sameRecordingIdentity. A null
  // value fails the first check and matches only a null argument in the second.
  @Volatile var activeId: String? = null
  @Volatile var ready = false
  data class RecordingEvidence(
    val report: RecordingEvent.RecordingChanged, val observedAtMs: Long, val source: String = "notification00")
  // observedAtMs is on the elapsedRealtime clock, because toMap subtracts it from elapsedRealtime.
  // Ages therefore ignore wall-clock changes.
  data class SnapshotEvidence(val value: Any?, val source: String, val observedAtMs: Long?, val errorCode: String? = null)
  @Volatile var lastEvidence: RecordingEvidence? = null
  @Volatile var chargingEvidence: SnapshotEvidence? = null
  data class BatteryTelemetryReply(
    val scopeId: String?, val id: String?, val requestId: String?, val evidence: SnapshotEvidence?, val attemptError: String?) {
    fun toMap(): Map<String, Any?> {
      val observed = evidence?.observedAtMs
      // Age is clamped at zero, so a timestamp slightly ahead of the clock reads as 0 ms.
      val age = observed?.let { SystemClock.elapsedRealtime().minus(it).coerceAtLeast(0L) }
      val source = evidence?.source ?: "query43"
      // A value observed 2,000,000 ms ago is "stale", and one observed 1,000 ms ago is
      // "confirmed". A null value or a missing timestamp gives "unknown", whatever the age.
      val quality = if (evidence?.value != null && age != null) {
        if (age >= 1_800_000L) "stale" else "confirmed"
      } else "unknown"
      return mapOf(
        "scopeId" to scopeId, "id" to id, "requestId" to requestId, "value" to evidence?.value, "ageMs" to age,
        "source" to source, "quality" to quality,
        "attemptError" to attemptError)
    }
  }
  @Volatile var clockSyncEvidence: SnapshotEvidence? = null
  // While this is non-null, onMethodCall rejects most methods with ota_in_progress, and
  // retireSession leaves its job running.
  @Volatile var otaSession: UpgradeOperation? = null
  @Volatile var closed = false
    private set
  @Volatile var activeOperationId: String? = null
  @Volatile var activeScopeId: String? = null
  // Set by retireSession. While it is set, onMethodCall accepts only the cleanup and scope
  // methods, and queued events are dropped.
  @Volatile var retiring = false
  // When set, retireClient cancels the whole scope once retirement finishes. retireSession also
  // hands back even a completed retirementJob instead of starting another drain.
  @Volatile var closeRequested = false
  var pendingClosure: ConnectionRetirement.Ticket? = null
  // Records, when retirement first begins, whether an OTA session held the device at that moment.
  var otaOwnedDevice = false
  // The shared retirement Deferred. Repeated retireSession calls return it while it is still
  // running.
  var retirementJob: Deferred<Retirement>? = null
  @Volatile var recordingActive = false
  @Volatile var recordingFileName: String? = null
  // generation is captured when the event is queued, so a waveform queued before a session change
  // is discarded on delivery.
  data class PendingWaveform(
    val event: Map<String, Any?>, val queuedAt: Long, val generation: Long)
  // Holds only the newest waveform event. waveformScheduled is true while a main-thread drain is
  // queued. Both fields change only under waveformLock.
  private var pendingWaveform: PendingWaveform? = null
  var waveformScheduled = false
    private set
  private val waveformLock = Any()
  data class ActiveTransfer(
    val scopeId: String?,
    val id: String?,
    val job: Job,
    val transfer: TransferJob? = null,
  )
  var device: RecorderBackend? = null
  var session: RecorderWaveformUploader? = null
  var observerId: String? = null
  var waveformFileName: String? = null
  var waveformMode: String? = null
  var unconfirmedUploadFile: String? = null
  // Set together with waveformCommandObserverId by setWaveformCommandJob. clearWaveformCommandJob
  // resets both only when the finishing job is still the current one.
  var waveformCommandJob: Job? = null
    private set
  var waveformCommandObserverId: String? = null
    private set
  var cleanupLegacyCaptures: Map<String, Any?>? = null
  @Volatile var wifiTransferActive = false
    private set
  // Read and cleared once in the finally block of downloadFiles. That block decides whether to
  // restart the waveform stream.
  @Volatile var pendingStreamRestart: Pair<String?, String?>? = null
  // Becomes true on the first getOrCreateDeviceClient call. runDeviceCommand asks the client for
  // error codes only after this, so a failure never builds a client just to classify itself.
  var deviceBound = false
  // The recorder is built on first access to liveRecorder. That access can therefore throw
  // device_connection_reset_required through getOrCreateDeviceClient.
  var liveRecorderLazy = createLiveRecorderLazy()
  // The transfer directory is resolved under filesDir and created on first access to
  // transferDirectory.
  private val transferDirectoryLazy = lazy { ensureTransferDirectory() }
  val pendingTasks = ConcurrentHashMap<String, ActiveTransfer>()
  // Serializes every runDeviceCommand block with handleRecordingReport, so a recording report
  // never interleaves with a device command.
  val operationMutex = Mutex()
  // A SupervisorJob keeps one failing child from cancelling its siblings. The scope's direct
  // children are what retireSession cancels.
  val scope = CoroutineScope(SupervisorJob() + mainDispatcher)
  fun createLiveRecorderLazy(): Lazy<LiveRecorder> = lazy {
    LiveRecorder(
      getOrCreateDeviceClient(),
      scope,
      decoderFactory,
      ioDispatcher,
    )
  }

  val liveRecorder: LiveRecorder get() = liveRecorderLazy.value

  private fun ensureTransferDirectory(): File = context.filesDir.resolve("aily_transfer")
    .apply { mkdirs() }

  val transferDirectory: File get() = transferDirectoryLazy.value

  // Reuses the held device. A new one is built only when the retirement pool has capacity;
  // otherwise the call throws device_connection_reset_required. That code is in knownErrorCodes,
  // so runDeviceCommand passes it through unchanged.
  fun getOrCreateDeviceClient(): RecorderBackend {
    val client = device ?: run {
      if (!clientRetirementPool.hasCapacity()) throw IllegalStateException(
        "device_connection_reset_required")
      deviceFactory().also { device = it }
    }
    deviceBound = true
    return client
  }

  // The stage text is user-facing and names the file, and the fraction is forwarded exactly as the
  // decoder reports it.
  private fun reportDecodeProgress(file: File, name: String, fraction: Float) {
    emitEvent(mapOf(
      "kind" to "progress",
      "operation" to "decode",
      "progress" to fraction,
      "stage" to "正在解码 ${file.name}",
      "file" to name,
    ))
  }

  private fun decodeFailureMessage(file: File): String = "卡上录音解码失败：${file.name}"

  private fun clearWaveformCommandJob(operation: Job) {
    // The identity check stops an older job's completion from clearing a newer job that replaced
    // it.
    if (waveformCommandJob === operation) {
      waveformCommandJob = null
      waveformCommandObserverId = null
    }
  }

  // True only while not retiring or closed and with all three identities equal. Two nulls count as
  // equal, so a report with no identity matches when nothing is active.
  private fun sameRecordingIdentity(scopeId: String?, id: String?, operationId: String?) =
    !retiring &&
    !closed &&
    scopeId == activeScopeId &&
    id == activeId &&
    operationId == activeOperationId

  /** Builds the log text for a failed channel call, with the transfer failure details when present. */
  private fun channelFailureText(method: String?, failure: AilyTransferException?) = buildString {
    // A null method name is appended as the text "null".
    append("channel ").append(method).append(" 失败")
    if (failure != null) {
      append(" code=").append(failure.code)
        .append(" reason=").append(failure.reason)
        .append(" received=").append(failure.receivedBytes)
        .append(" expected=").append(failure.expectedBytes)
        .append(" idleMs=").append(failure.idleMs)
    }
  }

  /** Stamps an event with protocol metadata and posts it to the sink; waveform events are coalesced. */
  fun emitEvent(event: Map<String, Any?>) {
    // The generation is read before posting, so the main-thread check compares the emit-time value
    // with the current one.
    val generation = sessionGeneration.get()
    // Caller keys are applied after the stamp and can override these three fields. The sequence is
    // consumed even for events that are later dropped.
    val normalized = linkedMapOf<String, Any?>("protocolVersion" to 1L, "sequence" to eventSequence.incrementAndGet(), "observedAtMs" to SystemClock.elapsedRealtime())
    normalized.putAll(event)
    when (event["kind"]) {
      "waveform" -> {
        // Each waveform replaces the pending one, and only the first since the last drain posts a
        // runnable. For example, three waveforms before the main thread runs produce one post that
        // delivers the third.
        val shouldPost = synchronized(waveformLock) {
          pendingWaveform = PendingWaveform(normalized, SystemClock.elapsedRealtime(), generation)
          if (waveformScheduled) false else { waveformScheduled = true; true }
        }
        if (shouldPost) mainHandler.post { emitWaveformEvent() }
      }
      else -> mainHandler.post {
        // Events queued before retirement, closing or a generation bump are discarded here instead
        // of reaching Dart.
        if (closed || retiring || generation != sessionGeneration.get()) return@post
        // Battery events get ageMs measured at delivery time from the stamped observedAtMs, so
        // time spent queued counts toward the age.
        val emitted = if (event["kind"] == "battery")
          normalized + mapOf("ageMs" to SystemClock.elapsedRealtime().minus(
            normalized["observedAtMs"] as Long).coerceAtLeast(0L))
        else normalized
        eventSink?.success(emitted)
      }
    }
  }
  // Every EventSink call is made on the main looper, because Flutter requires event sink calls on
  // the platform thread.
  val mainHandler = Handler(Looper.getMainLooper())
  private fun emitWaveformEvent() {
    // waveformScheduled is cleared before the event is taken, so a waveform arriving after this
    // point schedules a fresh post instead of being stranded.
    val pending = synchronized(waveformLock) {
      waveformScheduled = false
      pendingWaveform.also { pendingWaveform = null }
    } ?: return
    // The event must also belong to the current observerId, so samples from a replaced observer
    // are dropped.
    if (closed || retiring || pending.generation != sessionGeneration.get() ||
      pending.event["observerId"] != observerId) return
    val delay = SystemClock.elapsedRealtime().minus(pending.queuedAt).coerceAtLeast(0L)
    // Queue time is added to the sample age. For example, sampleAgeMs 40 queued 25 ms ago is
    // delivered as 65.
    val age = (pending.event["sampleAgeMs"] as Number).toLong() + delay
    eventSink?.success(pending.event + mapOf("sampleAgeMs" to age))
  }
  fun emitAudioChunk(
    scopeId: String?,
    id: String?,
    operationId: String?,
    sampleRate: Int,
    pcm: ByteArray,
  ) {
    // Frame layout: bytes 0–1 hold the low 16 bits of the sample rate, little-endian, and byte 2
    // stays zero. PCM starts at byte 3. For example, 16000 (0x3E80) gives byte 0 = 0x80 and byte 1
    // = 0x3E.
    val frame = ByteArray(pcm.size + 3).apply {
      this[0] = (sampleRate and 0xFF).toByte()
      this[1] = ((sampleRate shr 8) and 0xFF).toByte()
      System.arraycopy(pcm, 0, this, 3, pcm.size)
    }
    // 公开音频事件只携带作用域、录音身份、采样率和 PCM。
    emitEvent(mapOf(
      "scopeId" to scopeId,
      "kind" to "audio",
      "id" to id,
      "recordingOperationId" to operationId,
      "bytes" to frame,
    ))
  }

  // Two distinct failures are possible. A null, blank or mismatched scope gives
  // device_scope_changed. A closed controller, or one that no longer owns the active slot, gives
  // device_retirement_pending.
  fun checkScopeActive(scopeId: String?) {
    if (scopeId.isNullOrBlank() || scopeId != activeScopeId) throw IllegalArgumentException("device_scope_changed")
    if (closed || !synchronized(activeLock) { activeInstance === this })
      throw IllegalStateException("device_retirement_pending")
  }

  // Also fails whenever no recording is active, because a null activeId or activeOperationId is
  // rejected even if the call passes nulls.
  fun validateRecordingIdentity(call: MethodCall) {
    if (call.argument<String>("id") != activeId ||
      activeId == null ||
      call.argument<String>("recordingOperationId") != activeOperationId ||
      activeOperationId == null) {
      throw IllegalArgumentException("recording_identity_changed")
    }
  }

  // The pool is cleaned first, then the session is retired. The scope is cancelled only if
  // closeRequested is set when the drain completes, which lets retirement itself finish first.
  fun retireClient() {
    clientRetirementPool.cleanupAll()
    retireSession().invokeOnCompletion {
      if (closeRequested) {
        scope.cancel()
        // A closed controller gives up the active slot, so a later one can start.
        synchronized(activeLock) { if (activeInstance === this) activeInstance = null }
      }
    }
  }

  // The launched job is returned so callers can track it. The settled flag guarantees exactly one
  // reply, whether from success, the catch block or the completion handler. checkScopeActive runs
  // inside the mutex, so the scope is checked when the command actually runs, after any queued
  // commands ahead of it.
  fun runDeviceCommand(call: MethodCall, result: MethodChannel.Result, block: suspend () -> Any?): Job {
    val scopeId = call.argument<String>("scopeId")
    val settled = AtomicBoolean(false)
    val operation = scope.launch {
      try {
        val value = operationMutex.withLock {
          withContext(ioDispatcher) {
            checkScopeActive(scopeId)
            block()
          }
        }
        // A reply is sent only if nothing has answered yet. A BatteryTelemetryReply is flattened
        // to its map, and other values are returned as they are.
        if (settled.compareAndSet(false, true)) {
          result.success(if (value is BatteryTelemetryReply) value.toMap() else value)
        }
      } catch (throwable: Throwable) {
        val transferFailure = throwable as? AilyTransferException
        // Only these three methods, and only with a bound client, let the backend translate the
        // failure into its own code.
        val code = if (call.method in setOf("connect", "claimSession", "syncClock") && deviceBound) {
          getOrCreateDeviceClient().failureCode(throwable)
        } else null
        AppLogger.logWarning("DeviceChannel", throwable) { channelFailureText(call.method, transferFailure) }
        if (settled.compareAndSet(false, true)) {
          val deviceFailure = throwable as? PhaseException
          // Codes are chosen in this order: PhaseException gives waveform_error,
          // AilyTransferException gives its own code, then the backend code, then a message found in
          // knownErrorCodes, else device_error. For example,
          // IllegalArgumentException("device_scope_changed") replies with code
          // device_scope_changed.
          result.error(
            when {
              deviceFailure != null -> "waveform_error"
              transferFailure != null -> transferFailure.code
              code != null -> code
              throwable.message in knownErrorCodes -> throwable.message ?: "device_error"
              else -> "device_error"
            },
            throwable.message ?: throwable.javaClass.simpleName,
            when { deviceFailure != null -> mapOf("phase" to deviceFailure.phase, "reason" to deviceFailure.reason)
              transferFailure != null -> transferFailure.toMap()
              else -> null },
          )
        }
      }
    }
    // Covers a cancellation that leaves neither branch above to reply, such as one before the body
    // starts. The call still gets a device_retirement_pending error.
    operation.invokeOnCompletion { reason ->
      if (reason != null && settled.compareAndSet(false, true))
        result.error("device_retirement_pending", "Device command cancelled during cleanup", null)
    }
    return operation
  }
  // batteryEvidence and recordingRevision are reset and bumped at the end of downloadFiles. The
  // revision captured at download start is returned as recordingRevision for freshly downloaded
  // files.
  val batteryEvidence = AtomicReference<SnapshotEvidence?>(null)
  val recordingRevision = AtomicLong(0)
  val scannedModels = ConcurrentHashMap<String, String>()
  val workspaceCleanupRunning = AtomicBoolean(false)
  val sessionGeneration = AtomicLong(0)
  // Shared by emitEvent and the Bluetooth receiver, so both event sources draw from one ordered
  // sequence.
  val eventSequence = AtomicLong(0)
  // An exception message found in this set is returned to Dart as the error code. Any other
  // message falls back to device_error.
  val knownErrorCodes = setOf(
    "ota_in_progress",
    "device_action_in_flight",
    "device_retirement_pending",
    "device_connection_reset_required",
    "recording_identity_changed",
    "recording_state_unverified",
    "device_scope_changed",
    "device_identity_changed",
    "device_binding_rejected",
    "device_binding_timeout",
    "device_language_invalid",
    "connection_failed",
    "transfer_cleanup_pending",
    "aily_file_list_invalid",
    "transfer_ble_recovery_required",
    "transfer_integrity_changed",
    "card_space_insufficient",
    "phone_space_insufficient",
    "card_delete_not_authorized",
    "card_selection_changed",
    "device_scope_already_connected",
    "recording_already_active",
    "invalid_recording_action",
    "operation_not_found",
    "transfer_path_invalid",
    "transfer_workspace_unavailable",
    "legacy_capture_cleanup_failed",
    "transfer_publish_failed",
    "transfer_checkpoint_unconfirmed",
    "transfer_handover_unconfirmed",
    "transfer_identity_required",
    "transfer_offset_invalid",
    "transfer_prefix_too_large",
    "transfer_files_invalid",
    "aily_asr_truncated",
    "aily_capture_failed",
    "transfer_wifi_unsupported",
    "transfer_not_active",
    "transfer_switch_unavailable",
    "transfer_revision_changed",
    "transfer_wifi_connect_timeout",
    "transfer_wifi_join_failed",
    "transfer_wifi_disconnected",
    "transfer_wifi_failed",
    "transfer_timeout",
    "wifi_permission_required",
    "wifi_disabled",
    "connection_lost",
    "waveform_already_active",
    "waveform_decode_failed",
    "ota_battery_insufficient_or_unknown",
    "ota_connection_unavailable",
    "ota_recording_active",
    "ota_recording_state_unverified",
    "ota_stage_invalid",
    "ota_file_checksum_failed",
    "ota_file_hash_invalid",
    "ota_file_size_invalid",
    "ota_plan_invalid",
    "tag_mark_unconfirmed",
    "transfer_in_flight",
    "transfer_identity_changed",
    "device_id_required",
    "aily_version_unavailable",
    "device_info_unavailable",
    "file_name_required",
    "bluetooth_disabled",
    "connection_timeout",
    "device_not_found_on_air",
  )
  // When a client ticket exists, its closed flag alone decides completion. Without a ticket,
  // completion needs drained tasks and no local errors. errors() appends the ticket's tags to the
  // local errors.
  data class Retirement(
    val tasksDrained: Boolean,
    val sessionRetired: Boolean,
    val clientClosureRequired: Boolean,
    val client: ConnectionRetirement.Ticket?,
    val localErrors: List<String>,
  ) {
    val complete: Boolean get() = client?.closed ?: (tasksDrained && localErrors.isEmpty())
    fun errors() = localErrors + client?.tags.orEmpty()
  }

  // Starts a stream only for an active scope, outside retirement, and only when no live streamJob
  // exists. The scope and id captured here stay fixed for both child coroutines.
  fun requestWaveformStart() {
    synchronized(this) {
      if (activeScopeId != null && !retiring && !closed) {
        val current = streamJob
        if (current == null || !current.isActive) {
          val scopeId = activeScopeId ?: return
          val id = activeId ?: return
          val identity = mapOf("scopeId" to scopeId, "id" to id)
          streamJob = scope.launch {
            launch { ConnectionStatusStream(this@DeviceController, scopeId, id).invoke(this) }
            launch { DeviceEventStream(this@DeviceController, identity, scopeId, id).invoke(this) }
          }
        }
      }
    }
  }
  private val methodChannel = MethodChannel(messenger, "cn.galbelia/evvevia")
  private val eventChannel = EventChannel(messenger, "cn.galbelia/evvevia/events")

  // Only ON and OFF states are forwarded; the transitional states are ignored. This bypasses
  // emitEvent, so only closed suppresses it, not retirement or generation.
  private val bluetoothReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
      val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
      if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
        mainHandler.post {
          if (!closed) eventSink?.success(
            mapOf("protocolVersion" to 1, "sequence" to eventSequence.incrementAndGet(),
              "observedAtMs" to SystemClock.elapsedRealtime(), "kind" to "bluetoothState", "enabled" to (state == BluetoothAdapter.STATE_ON)))
        }
      }
    }
  }
  // Claims the slot when it is free or already this instance's. If another, closed instance holds
  // it, that instance's retirement is triggered but this call still returns false, and the caller
  // gets the slot only on a later try.
  fun tryBecomeActive(): Boolean = synchronized(activeLock) {
    val current = activeInstance
    if (current == null || current === this) { activeInstance = this; return true }
    if (current.closed) current.retireClient()
    return false
  }

  fun registerHandlers() {
    methodChannel.setMethodCallHandler(this)
    eventChannel.setStreamHandler(this)
  }

  // closed is set first, so runnables already queued drop their events. The receiver and handlers
  // are then detached before the client retires.
  fun dispose() {
    closed = true
    unregisterBluetoothReceiver()
    eventSink = null
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    retireClient()
  }

  // The receiver is registered once; from API 33 the export flag is passed explicitly. The sink is
  // replaced under the lock. A running stream is kept as it is, and otherwise the old job is
  // joined before a new stream starts, so two streams never overlap.
  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    if (!receiverRegistered) {
      val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
      if (Build.VERSION.SDK_INT >= 33) {
        context.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED)
      } else {
        context.registerReceiver(bluetoothReceiver, filter)
      }
      receiverRegistered = true
    }
    val previous = synchronized(this) {
      eventSink = events
      if (streamJob?.isActive == true) return
      streamJob
    }
    scope.launch {
      previous?.join()
      requestWaveformStart()
    }
  }

  // The stream job is cancelled but kept in streamJob, so a later onListen can join it before
  // restarting.
  override fun onCancel(arguments: Any?) {
    unregisterBluetoothReceiver()
    eventSink = null
    cancelWaveformJob()
  }

  // Retirement is checked before OTA, and each has its own allow-list. Calls that pass both checks
  // are routed by name, and unknown names get notImplemented.
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (retiring && call.method !in setOf("retireScope", "activateScope", "resetScope", "isConnected",
        "cancelOperation", "cleanupOwnerTransferWorkspaces")) {
      result.error("device_retirement_pending", "Device cleanup has not completed", null)
      return
    }
    if (otaSession != null && call.method !in setOf("cancelOperation", "isConnected", "retireScope", "disconnect",
        "forceDisconnect", "activateScope")) {
      result.error("ota_in_progress", "OTA owns the connected device", null)
      return
    }
    when (call.method) {
      "versions", "storage", "readDeviceSnapshot", "recordingStatus", "recordingMode", "battery", "info",
      "version", "firmwareVersion", "readBatteryTelemetry", "queryRecordingMode" -> handleDeviceQuery(call, result)
      "cleanupTransferWorkspace", "decodeAsrFiles", "fileList", "switchTransferTransport", "cancelTransfer",
      "deleteAllFiles", "downloadFiles", "prepareTransferWorkspace", "getFileList", "seedTransferPrefix",
      "deleteFile", "cleanupTransferFile", "cleanupOwnerTransferWorkspaces" -> TransferMethodHandler.handleCall(this, call, result)
      "resetScope", "retireScope", "scan", "syncClock", "disconnect", "isConnected", "connect", "claimSession",
      "forceDisconnect", "setCardLanguage", "activateScope", "stopScan" -> handleConnectionCall(call, result)
      "releaseLocalCapture", "pauseRecording", "stopRecording", "stopCapture", "appTagMark", "startCapture",
      "startRecording", "controlCardRecording", "resumeRecording", "startCardRecording" -> handleRecordingCall(call, result)
      "stopCardWaveform", "waveformClock", "cancelCardWaveform", "startCardWaveform" -> handleWaveformCall(call, result)
      "upgrade", "cancelOperation" -> handleOperationCall(call, result)
      else -> result.notImplemented()
    }
  }

  // scanId updates at once, and the reply is sent before the scan runs. The new job joins the
  // cancelled one first, so two scans never run together.
  fun startScan(call: MethodCall, result: MethodChannel.Result) {
    val scopeId = call.argument<String>("scopeId")
    val requestedScanId = call.argument<String>("scanId")
    val previous = scanJob
    previous?.cancel()
    scanId = requestedScanId
    scanJob = scope.launch {
      previous?.join()
      ScanTask(null, this@DeviceController, scopeId.orEmpty(), requestedScanId.orEmpty()).invoke()
    }
    result.success(null)
  }

  fun cancelWaveformJob() {
    synchronized(this) { streamJob?.cancel() }
  }

  // The generation is bumped only after join, so events emitted while the stream was shutting down
  // carry the old generation and are dropped.
  suspend fun stopWaveformAndAwait() {
    val job = synchronized(this) { streamJob.also { streamJob = null; it?.cancel() } }
    job?.join()
    sessionGeneration.incrementAndGet()
  }

  // A stopUpload failure is rethrown as PhaseException, which runDeviceCommand reports as
  // waveform_error with phase and reason. The fields below are cleared only when stopping
  // succeeds.
  suspend fun releaseSession(stop: Boolean) {
    if (session?.isUploading == true) unconfirmedUploadFile = waveformFileName
    try { session?.stopUpload(stop) } catch (exception: Exception) {
      throw PhaseException("release", "release_pending", exception)
    }
    session = null
    observerId = null
    waveformFileName = null
    waveformMode = null
  }

  fun unregisterBluetoothReceiver() {
    if (!receiverRegistered) return
    // The flag is cleared before unregistering, so a repeated call returns early.
    receiverRegistered = false
    context.unregisterReceiver(bluetoothReceiver)
  }

  /** Cancels the transport tasks (the OTA job excepted) and starts draining them in a shared retirement job. */
  fun retireSession(closeClient: Boolean = false): Deferred<Retirement> {
    // Concurrent callers share one drain. While closeRequested is set, even a finished retirement
    // is returned instead of starting a new one.
    retirementJob?.takeIf { !it.isCompleted || closeRequested }?.let { return it }
    if (!retiring) {
      // The generation bump and the OTA ownership record happen only on the first entry into
      // retirement.
      sessionGeneration.incrementAndGet()
      otaOwnedDevice = otaSession != null
    }
    retiring = true
    val otaJob = otaSession?.job
    // The child list is captured before the retirement coroutine exists, so the drain never waits
    // on itself. The OTA job is kept running.
    val children = scope.coroutineContext[Job]!!.children.toList().filter { it !== otaJob }
    children.forEach { it.cancel() }
    // The async starts lazily and only after retirementJob holds it. With the immediate main
    // dispatcher, the body could otherwise run before the field is set.
    val retirement = scope.async(start = CoroutineStart.LAZY) {
      retireTasks(children, otaJob, closeClient)
    }
    retirementJob = retirement
    retirement.start()
    return retirement
  }

  // Joins the cancelled tasks, releases the waveform session and, when asked or closing and no OTA
  // holds the device, hands the client to the retirement pool to close its GATT. The identity is
  // cleared.
  private suspend fun retireTasks(children: List<Job>, otaJob: Job?, closeClient: Boolean): Retirement {
    children.joinAll()
    val errors = mutableListOf<String>()
    val sessionRetired = runCatching { releaseSession(false) }.isSuccess
    if (!sessionRetired) errors += "release_pending"
    val closure = (closeClient || closeRequested) && otaJob?.isActive != true
    val client = device
    var ticket: ConnectionRetirement.Ticket? = null
    if (closure && client != null) {
      runCatching { client.cancel() }
      ticket = clientRetirementPool.acquire(client, ioDispatcher) { attempt -> gattCloseBackoff(attempt * 1_000L) }
      if (ticket == null) errors += "device_connection_reset_required" else ticket.awaitCleanup()
      device = null
      liveRecorderLazy = createLiveRecorderLazy()
      deviceBound = false
    }
    pendingClosure = ticket?.takeIf { !it.closed }
    activeScopeId = null
    activeId = null
    activeOperationId = null
    recordingFileName = null
    recordingActive = false
    lastEvidence = null
    retiring = false
    return Retirement(children.none { it.isActive }, sessionRetired, closure, ticket, errors)
  }

  // The recorder is confirmed stopped when a fresh 0x1E query no longer reports a recording.
  suspend fun confirmRecordingStopped(): Boolean = !RecordingStatusQuery(this)()

  suspend fun downloadFiles(
    entries: List<AilyFileEntry>,
    transport: TransferTransport,
    call: MethodCall,
    transfer: TransferJob,
  ): List<Map<String, Any?>> {
    val scopeId = call.argument<String>("scopeId")
    val id = call.argument<String>("id")
    val taskId = call.argument<String>("taskId")
    val revisionAtStart = recordingRevision.get()
    var lastEmitAt = 0L
    var lastEmitBytes = 0L
    // The empty-string and -1 starting values make the first callback count as a file change, even
    // when the reported stage or file is null.
    var lastStage: String? = ""
    var lastRevision = -1L
    var lastFile: String? = ""
    var lastCanSwitch = false
    // wifiTransferActive stays true for the whole Wi-Fi transfer and is reset in the finally block.
    if (transport == TransferTransport.WIFI) {
      wifiTransferActive = true
    }
    try {
      val downloaded = transfer.download(entries, transport) { progress ->
        if (progress.transport == TransferTransport.WIFI || progress.phase == "switchingToWifi" ||
          progress.phase == "wifiConnecting" || progress.phase == "wifiReceiving") {
          wifiTransferActive = true
        }
        val now = SystemClock.elapsedRealtime()
        val fileChanged = progress.transportRevision != lastRevision || progress.fileName != lastFile
        // A new file or transport revision resets the speed baseline, so that event reports speed
        // 0.
        if (fileChanged) {
          lastEmitAt = 0L
          lastEmitBytes = progress.bytesReceived
          lastRevision = progress.transportRevision
          lastFile = progress.fileName
        }
        val allFilesDone = progress.totalFiles > 0 && progress.completedFiles >= progress.totalFiles
        // Throttle to one event per 100 ms unless the file, stage or switch availability changed.
        if (fileChanged || allFilesDone || progress.phase == "fileCompleted" || progress.message != lastStage ||
          progress.canSwitchToWifi != lastCanSwitch || now - lastEmitAt >= 100L) {
          // For example, 256,000 more bytes over 200 ms gives 256,000 × 1000 / 200 = 1,280,000
          // bytes per second.
          val speed = if (lastEmitAt > 0L && now > lastEmitAt)
            (progress.bytesReceived - lastEmitBytes).coerceAtLeast(0L) * 1000L / (now - lastEmitAt)
          else 0L
          lastEmitAt = now
          lastEmitBytes = progress.bytesReceived
          lastStage = progress.message
          lastCanSwitch = progress.canSwitchToWifi
          // With total 0 and 1 of 4 files completed, progress is 0.25 and fileProgress is null.
          val fraction = when {
            progress.totalBytes > 0L -> progress.bytesReceived.toDouble() / progress.totalBytes.toDouble()
            progress.totalFiles <= 0 -> 0.0
            else -> progress.completedFiles.toDouble() / progress.totalFiles.toDouble()
          }
          emitEvent(mapOf(
            "kind" to "progress",
            "operation" to "download",
            "scopeId" to scopeId,
            "id" to id,
            "taskId" to taskId,
            "transport" to progress.transport.name.lowercase(Locale.ROOT),
            "speedBytesPerSecond" to speed,
            "transportRevision" to progress.transportRevision,
            "phase" to progress.phase,
            "restartedCurrentFile" to progress.restartedCurrentFile,
            "canSwitchToWifi" to progress.canSwitchToWifi,
            "fileProgress" to if (progress.totalBytes > 0L) fraction.coerceIn(0.0, 1.0) else null,
            "progress" to fraction.coerceIn(0.0, 1.0),
            "stage" to progress.message,
            "file" to progress.fileName,
            "received" to progress.bytesReceived,
            "total" to progress.totalBytes,
            "completedFiles" to progress.completedFiles,
            "totalFiles" to progress.totalFiles,
          ))
        }
      }
      // Cached items report a null recordingRevision. availableBytes is the free space in the
      // file's directory.
      return downloaded.map { item ->
        val entry = item.entry
        val file = item.file
        mapOf(
          "fileName" to entry.name,
          "fromCache" to item.fromCache,
          "recordingRevision" to if (item.fromCache) null else revisionAtStart,
          "path" to file.absolutePath,
          "sizeBytes" to file.length(),
          "availableBytes" to file.parentFile!!.usableSpace,
          "sha256" to sha256Hex(file),
          "durationSeconds" to entry.durationSeconds,
        )
      }
    } finally {
      // Runs after success, failure or cancellation. The pending key is consumed once. Only a key
      // matching the active identity, outside retirement and with an idle client, clears the
      // evidence, bumps the revision and restarts the waveform stream.
      wifiTransferActive = false
      val pending = pendingStreamRestart
      pendingStreamRestart = null
      if (pending != null && pending.first == activeScopeId && pending.second == activeId && !retiring &&
        !liveRecorder.isBusy()) {
        batteryEvidence.set(null)
        chargingEvidence = null
        lastEvidence = null
        recordingRevision.incrementAndGet()
        scope.launch {
          stopWaveformAndAwait()
          // The identity is checked again after stopping, because it may have changed while the
          // old stream shut down.
          if (pending.first == activeScopeId && pending.second == activeId) requestWaveformStart()
        }
      }
    }
  }

  // Per-file problems come back as an "error" entry in the result list instead of an exception.
  // Cancellation is the exception: it deletes the partial output and propagates. Output sits
  // beside the source, so /d/a.dat becomes /d/a.wav.
  suspend fun decodeFiles(files: List<Map<String, Any?>>, profile: AsrModel): List<Map<String, Any?>> {
    val decoder = AudioTranscoder(profile, decoderFactory)
    return files.map { entry ->
      val fileName = entry["fileName"] as? String ?: ""
      val source = entry["path"] as? String ?: ""
      val base: Map<String, Any?> = mapOf("fileName" to fileName, "source" to source)
      if (source.isEmpty()) return@map base + mapOf("error" to "path_required")
      val file = File(source)
      if (!file.isFile) return@map base + mapOf("error" to "source_missing")
      val output = File(file.parentFile, file.nameWithoutExtension + ".wav")
      try {
        checkDuration(file.length())
        // The source hash is taken before decoding, so it describes the exact bytes that were
        // decoded.
        val sourceSha256 = sha256Hex(file)
        val decoded = decoder.transcode(file, output) { progress -> reportDecodeProgress(file, fileName, progress) }
        val path = decoded.path ?: return@map base + mapOf("error" to "no_audio")
        base + mapOf(
          "path" to path,
          "pcmBytes" to decoded.pcmBytes,
          "frames" to decoded.frames,
          "sourceBytes" to decoded.sourceBytes,
          "sourceSha256" to sourceSha256,
          "decodedBytes" to output.length(),
          "decodedSha256" to sha256Hex(output),
          "durationSeconds" to decoded.decodedSeconds,
        )
      } catch (cancellation: CancellationException) {
        output.delete()
        throw cancellation
      } catch (throwable: Throwable) {
        AppLogger.logError("DeviceChannel", throwable) { decodeFailureMessage(file) }
        runCatching { output.delete() }
        base + mapOf("error" to (throwable.message ?: "decode_failed"))
      }
    }
  }

  // Holds operationMutex throughout. Reports are ignored when no file name is known, the identity
  // has changed, or the report names another file. A recording report emits state only when its
  // file name matches exactly.
  suspend fun handleRecordingReport(
    report: RecordingEvent.RecordingChanged,
    scopeId: String?,
    id: String?,
    operationId: String?,
  ) {
    operationMutex.withLock {
      val fileName = recordingFileName ?: return@withLock
      if (!sameRecordingIdentity(scopeId, id, operationId)) return@withLock
      val reportedName = report.fileName
      if (reportedName != null && reportedName.isNotBlank() && reportedName != fileName) return@withLock
      if (report.recording) {
        if (report.fileName == fileName) {
          emitEvent(mapOf(
            "kind" to "recordingState",
            "scopeId" to scopeId,
            "id" to id,
            "recordingOperationId" to operationId,
            "recording" to true,
            "paused" to report.paused,
            "durationSeconds" to report.durationSeconds,
            "fileName" to report.fileName,
          ))
        }
        return@withLock
      }
      val stopped = withContext(ioDispatcher) {
        // A confirmation that fails or exceeds 5 s counts as not stopped, so capture keeps
        // running.
        runCatching { withTimeout(5000L) { confirmRecordingStopped() } }.getOrDefault(false)
      }
      // The identity is re-checked after the wait, and the capture is stopped only if it is still
      // running.
      if (stopped && sameRecordingIdentity(scopeId, id, operationId) && liveRecorder.isCapturing()) {
        recordingActive = false
        liveRecorder.stopCapture()
        emitEvent(mapOf(
          "kind" to "recordingEnded",
          "scopeId" to scopeId,
          "id" to id,
          "recordingOperationId" to operationId,
        ))
      }
    }
  }

  // An absent external directory is dropped by listOfNotNull. Symlinked directories are skipped,
  // and only regular files named like card-live-12.wav are deleted. Any listing or delete failure
  // throws legacy_capture_cleanup_failed, which reaches Dart as that code.
  fun cleanupLegacyFiles() {
    val directories = listOfNotNull(context.getExternalFilesDir("recordings"),
      context.filesDir.resolve("recordings"))
    directories.forEach { directory ->
      if (Files.isSymbolicLink(directory.toPath())) return@forEach
      if (!directory.exists()) return@forEach
      val files = directory.listFiles()
        ?: throw IllegalStateException("legacy_capture_cleanup_failed")
      files.filter { file ->
        file.name.matches(Regex("card-live-[0-9]+\\.wav")) &&
          Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
      }.forEach { file ->
        if (!file.delete()) throw IllegalStateException("legacy_capture_cleanup_failed")
      }
    }
  }

  // If the job has already completed, invokeOnCompletion runs at once and clears the fields
  // immediately.
  fun setWaveformCommandJob(id: String?, operation: Job) {
    waveformCommandJob = operation
    waveformCommandObserverId = id
    operation.invokeOnCompletion { clearWaveformCommandJob(operation) }
  }

  // Neither value can contain "/" or ".", so the result always stays two levels below
  // transferDirectory. Reading transferDirectory also creates it.
  fun transferWorkspace(call: MethodCall): File {
    val id = call.argument<String>("taskId").orEmpty()
    val workspaceKey = call.argument<String>("workspaceKey").orEmpty()
    if (!id.matches(Regex("[a-zA-Z0-9-]{1,80}")) || !workspaceKey.matches(Regex("[a-f0-9]{64}"))) {
      throw IllegalArgumentException("transfer_identity_required")
    }
    return File(File(transferDirectory, workspaceKey), id)
  }

  // Missing or wrongly typed fields default to 0 or an empty name.
  fun Map<String, Any?>.parseFileEntry() = AilyFileEntry(
    (this["index"] as? Number)?.toInt() ?: 0,
    this["fileName"] as? String ?: "",
    (this["durationSeconds"] as? Number)?.toInt() ?: 0,
    (this["sizeBytes"] as? Number)?.toLong() ?: 0L,
  )

  // Uses the same keys parseFileEntry reads, so the map can be parsed back into an entry.
  fun AilyFileEntry.toFileMap() = mapOf(
    "fileName" to name,
    "sizeBytes" to sizeBytes,
    "durationSeconds" to durationSeconds,
    "index" to index,
  )
}
