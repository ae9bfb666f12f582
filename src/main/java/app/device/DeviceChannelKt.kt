package app.device

import Q5.w0_2
import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

fun DeviceController.handleMethodCall(
    call: MethodCall,
    result: MethodChannel.Result,
) {
    val controller = this
    when (call.method) {
        "startCardWaveform" -> {
            // A null streamJob passes this check, so only an existing job whose E() is false
            // blocks a new start.
            if (controller.streamJob?.E() == false) {
                result.error(
                    "device_action_in_flight",
                    "Waveform command has not completed",
                    null,
                )
                return
            }
            val job = controller.runScopedCall(call, result) {
                val id = call.argument<String>("id")
                val observerId = call.argument<String>("observerId")
                val recording = call.argument<String>("fileName")
                val modelName = call.argument<String>("model")
                val scopeId = call.argument<String>("scopeId")
                require(!modelName.isNullOrBlank()) { "device_identity_changed" }
                require(id == controller.deviceId && controller.upgradeBackend.isReady
                    && !observerId.isNullOrBlank()) { "device_identity_changed" }
                check(controller.activeTransfer == null) { "device_action_in_flight" }
                val verify = RecordResponseParser.parseRecordStatus(controller.upgradeBackend.requestDeviceJson())
                require(verify.accepted && !recording.isNullOrBlank() && verify.fileName == recording) {
                    "recording_identity_changed"
                }
                // The same observer reuses the existing session and gets the ready reply without a
                // new upload, unless that session is still uploading.
                if (controller.observerId == observerId) {
                    if (controller.session?.isUploading == true) {
                        throw PhaseException("upload", "upload_unconfirmed")
                    }
                } else {
                    // A different observer releases the previous session before the device source
                    // is queried.
                    controller.releaseDevice(false)
                    val source = RecordResponseParser.parseRecordSource(controller.upgradeBackend.requestDeviceRaw())
                        ?: throw PhaseException("verify", "mode_unknown")
                    // Only a deviceName equal to this recording survives, so the next check fires
                    // only when a local-source upload of the same file is retried.
                    if (controller.deviceName != recording) controller.deviceName = null
                    if (source == RecordSource.LOCAL && controller.deviceName == recording) {
                        throw PhaseException("upload", "upload_unconfirmed")
                    }
                    controller.deviceAddress = if (source == RecordSource.LOCAL) "local" else "realTime"
                    val session = RecorderWaveformUploader(
                        controller.upgradeBackend,
                        controller.scope,
                        controller.decoderFactory,
                        controller.dispatcher,
                    )
                    // Observer state is set before upload starts so that the waveform callback's
                    // observerId check passes. Once another observer takes over, callbacks from
                    // this session stop emitting.
                    controller.sessionHolder = session
                    controller.observerId = observerId
                    controller.recordingFileName = recording
                    var lastEmit = 0L
                    var seq = 0L
                    try {
                        session.upload(
                            AsrModel.fromName(modelName),
                            source == RecordSource.LOCAL,
                            { rms: Double, age: Long ->
                                val now = SystemClock.elapsedRealtime()
                                // Emit at most one waveform event every 80 ms for the current observer.
                                if (controller.observerId == observerId && now - lastEmit >= 80) {
                                    // lastEmit starts at 0, so the first sample is emitted once
                                    // elapsedRealtime is at least 80.
                                    lastEmit = now
                                    controller.emitEvent(mapOf(
                                        "kind" to "waveform",
                                        "scopeId" to scopeId,
                                        "id" to id,
                                        "observerId" to observerId,
                                        "fileName" to recording,
                                        "rms" to rms,
                                        "sampleSequence" to seq++,
                                        "sampleAgeMs" to age,
                                        "sampleAtMs" to (now - age).coerceAtLeast(0L),
                                    ))
                                }
                            },
                            { error: PhaseException ->
                                controller.emitEvent(mapOf(
                                    "kind" to "waveformUnavailable",
                                    "phase" to error.phase,
                                    "reason" to error.reason,
                                    "scopeId" to scopeId,
                                    "id" to id,
                                    "observerId" to observerId,
                                    "fileName" to recording,
                                ))
                            },
                        )
                    } catch (error: Throwable) {
                        if (session.isUploading) {
                            // A session still uploading when the failure surfaced leaves
                            // deviceName at rawDeviceName, which blocks a later local restart of
                            // that file through the check above.
                            controller.deviceName = controller.rawDeviceName
                        }
                        // An upload_unconfirmed failure keeps the device held; every other failure
                        // releases it. The error is rethrown in both cases.
                        if (!(error is PhaseException &&
                                error.reason == "upload_unconfirmed")) {
                            controller.releaseDevice(false)
                        }
                        throw error
                    }
                }
                mapOf(
                    "scopeId" to scopeId,
                    "id" to id,
                    "observerId" to observerId,
                    "fileName" to recording,
                    "phase" to "ready",
                    "mode" to controller.deviceAddress,
                )
            }
            controller.trackObserverJob(call.argument<String>("observerId"), job)
        }
        "stopCardWaveform" -> {
            if (controller.streamJob?.E() == false) {
                result.error(
                    "device_action_in_flight",
                    "Waveform command has not completed",
                    null,
                )
                return
            }
            val job = controller.runScopedCall(call, result) {
                val sendStop = call.argument<Boolean>("sendStop") ?: true
                // A stop from an observer that no longer owns the session is a no-op that still
                // reports success.
                if (call.argument<Any?>("observerId") != controller.observerId) {
                    return@runScopedCall true
                }
                // The stop command is sent only for a local source whose accepted file matches
                // rawDeviceName. A failed query counts as not stopping.
                val stopped = if (!sendStop) {
                    false
                } else {
                    val verify = runCatching {
                        RecordResponseParser.parseRecordStatus(
                            controller.upgradeBackend.requestDeviceJson(),
                        )
                    }.getOrNull()
                    val source = runCatching {
                        RecordResponseParser.parseRecordSource(
                            controller.upgradeBackend.requestDeviceRaw(),
                        )
                    }.getOrNull()
                    source == RecordSource.LOCAL
                        && verify?.accepted == true
                        && verify.fileName == controller.rawDeviceName
                }
                RecorderLog.instance.logInfo(
                    "DeviceChannel",
                ) { "停止波形观察 sendStop=$stopped allowSendStop=$sendStop" }
                controller.releaseDevice(stopped)
                true
            }
            controller.trackObserverJob(call.argument<String>("observerId"), job)
        }
        "cancelCardWaveform" -> {
            try {
                controller.checkScopeAlive(call.argument<String>("scopeId"))
                val observerId = call.argument<String>("observerId")
                require(!observerId.isNullOrBlank()) { "recording_identity_changed" }
                // A cancel for any id other than transferId succeeds without effect.
                if (observerId == controller.transferId) {
                    controller.streamJob?.let { w0_2.a_2.a(it, null, 1, null) }
                }
                result.success(true)
            } catch (error: Exception) {
                result.error(
                    "recording_identity_changed",
                    "Waveform cancellation identity mismatch",
                    null,
                )
            }
        }
        "waveformClock" -> {
            try {
                controller.checkScopeAlive(call.argument<String>("scopeId"))
                require(call.argument<Any>("id") == controller.deviceId) {
                    "device_identity_changed"
                }
                result.success(
                    mapOf(
                        "scopeId" to controller.scopeId,
                        "id" to controller.deviceId,
                        "nativeAtMs" to SystemClock.elapsedRealtime(),
                    ),
                )
            } catch (error: Exception) {
                // A scope failure is also reported as device_identity_changed.
                result.error("device_identity_changed", "Waveform clock identity mismatch", null)
            }
        }
        else -> Unit
    }
}
