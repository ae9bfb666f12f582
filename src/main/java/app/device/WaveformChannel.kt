/*
 * Routes four waveform method-channel calls to a DeviceController: starting a recorder waveform
 * upload for one observer, stopping it, cancelling the running command and reading the native
 * clock. Start and stop run their work through runDeviceCommand and hand the returned job to
 * setWaveformCommandJob, and both refuse to begin while waveformCommandJob exists and has not
 * completed. The controller fields observerId, session, waveformFileName, waveformMode and
 * unconfirmedUploadFile carry state between calls: start writes them, and stop and later starts
 * read them. Waveform events are timestamped with SystemClock.elapsedRealtime, the same clock that
 * waveformClock returns as nativeAtMs.
 */
package app.device

import android.os.SystemClock
import cn.evvevia.ble.RecordingMode
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

fun DeviceController.handleWaveformCall(
    call: MethodCall,
    result: MethodChannel.Result,
) {
    val controller = this
    when (call.method) {
        "startCardWaveform" -> {
            // A null waveformCommandJob passes this check, so only an existing job that has not
            // completed blocks a new start.
            if (controller.waveformCommandJob?.isCompleted == false) {
                // Replies at once with an error and launches nothing, so the in-flight command
                // keeps running untouched.
                result.error(
                    "device_action_in_flight",
                    "Waveform command has not completed",
                    null,
                )
                return
            }
            // The lambda's last expression, the map at the end, is the value handed to
            // runDeviceCommand; every require or check failure throws with one of the code strings
            // as its message.
            val job = controller.runDeviceCommand(call, result) {
                val id = call.argument<String>("id")
                val observerId = call.argument<String>("observerId")
                val recording = call.argument<String>("fileName")
                val modelName = call.argument<String>("model")
                val scopeId = call.argument<String>("scopeId")
                require(!modelName.isNullOrBlank()) { "device_identity_changed" }
                require(id == controller.activeId && controller.getOrCreateDeviceClient().isConnected
                    && !observerId.isNullOrBlank()) { "device_identity_changed" }
                // Unlike the require calls above, check throws IllegalStateException, still
                // carrying the code string as its message.
                check(controller.pendingClosure == null) { "device_action_in_flight" }
                val verify = RecordResponseParser.parseRecordStatus(controller.getOrCreateDeviceClient().recordingStatus())
                require(verify.accepted && !recording.isNullOrBlank() && verify.fileName == recording) {
                    "recording_identity_changed"
                }
                // A repeat start from the observer that already owns the session creates nothing
                // new: if that session is not uploading, the code goes straight to the ready map
                // with the waveformMode set earlier.
                if (controller.observerId == observerId) {
                    if (controller.session?.isUploading == true) {
                        throw PhaseException("upload", "upload_unconfirmed")
                    }
                } else {
                    // Passes false, the value the stop handler also passes when no stop command is
                    // to be sent, before replacing the previous observer's session.
                    controller.releaseSession(false)
                    val source = RecordResponseParser.parseRecordSource(controller.getOrCreateDeviceClient().queryRecordingMode())
                        ?: throw PhaseException("verify", "mode_unknown")
                    // Only an unconfirmedUploadFile equal to this recording survives, so the next check
                    // fires only when a local-source upload of the same file is retried.
                    if (controller.unconfirmedUploadFile != recording) controller.unconfirmedUploadFile = null
                    if (source == RecordingMode.LOCAL && controller.unconfirmedUploadFile == recording) {
                        throw PhaseException("upload", "upload_unconfirmed")
                    }
                    // Any non-LOCAL source is reported as "realTime".
                    controller.waveformMode = if (source == RecordingMode.LOCAL) "local" else "realTime"
                    val session = RecorderWaveformUploader(
                        controller.getOrCreateDeviceClient(),
                        controller.scope,
                        controller.decoderFactory,
                        controller.ioDispatcher,
                    )
                    // These fields are set before upload starts, because the waveform callback
                    // compares controller.observerId on each sample and the catch block reads
                    // waveformFileName.
                    controller.session = session
                    controller.observerId = observerId
                    controller.waveformFileName = recording
                    // lastEmit and seq are captured by the callback and live only as long as this
                    // session's upload.
                    var lastEmit = 0L
                    var seq = 0L
                    try {
                        session.upload(
                            AsrModel.fromName(modelName),
                            source == RecordingMode.LOCAL,
                            { rms: Double, age: Long ->
                                val now = SystemClock.elapsedRealtime()
                                // Emit at most one waveform event every 80 ms for the current observer.
                                if (controller.observerId == observerId && now - lastEmit >= 80) {
                                    // seq is incremented only when an event is emitted, so
                                    // sampleSequence numbers the sent events 0, 1, 2 with no gaps.
                                    // Samples at 1000, 1050 and 1090 ms send events at 1000 and
                                    // 1090, since 1050 is only 50 ms after the last one;
                                    // sampleAtMs for now 10000 and age 250 is 9750, and an age
                                    // above now is clamped to 0.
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
                            // unconfirmedUploadFile at waveformFileName, which blocks a later local
                            // restart of that file through the check above.
                            controller.unconfirmedUploadFile = controller.waveformFileName
                        }
                        // An upload_unconfirmed failure keeps the session in place; any other
                        // error releases it before rethrowing.
                        if (!(error is PhaseException &&
                                error.reason == "upload_unconfirmed")) {
                            controller.releaseSession(false)
                        }
                        throw error
                    }
                }
                // Reached only after upload returns without throwing, or on the same-observer
                // path; phase is always "ready".
                mapOf(
                    "scopeId" to scopeId,
                    "id" to id,
                    "observerId" to observerId,
                    "fileName" to recording,
                    "phase" to "ready",
                    "mode" to controller.waveformMode,
                )
            }
            // Passes the start call's observerId with the job; cancelCardWaveform compares its own
            // observerId against waveformCommandObserverId before cancelling.
            controller.setWaveformCommandJob(call.argument<String>("observerId"), job)
        }
        "stopCardWaveform" -> {
            if (controller.waveformCommandJob?.isCompleted == false) {
                result.error(
                    "device_action_in_flight",
                    "Waveform command has not completed",
                    null,
                )
                return
            }
            val job = controller.runDeviceCommand(call, result) {
                // A missing sendStop argument counts as true.
                val sendStop = call.argument<Boolean>("sendStop") ?: true
                if (call.argument<Any?>("observerId") != controller.observerId) {
                    // A stop from any observer other than the current one succeeds as true without
                    // releasing the session.
                    return@runDeviceCommand true
                }
                // The stop command is sent only for a local source whose accepted file matches
                // waveformFileName. A failed query counts as not stopping.
                val stopped = if (!sendStop) {
                    false
                } else {
                    // Both queries run even when the first one fails, and each failure becomes
                    // null instead of propagating. Example: source LOCAL, accepted fileName
                    // "a.wav", waveformFileName "a.wav" gives true; waveformFileName "b.wav" gives
                    // false.
                    val verify = runCatching {
                        RecordResponseParser.parseRecordStatus(
                            controller.getOrCreateDeviceClient().recordingStatus(),
                        )
                    }.getOrNull()
                    val source = runCatching {
                        RecordResponseParser.parseRecordSource(
                            controller.getOrCreateDeviceClient().queryRecordingMode(),
                        )
                    }.getOrNull()
                    source == RecordingMode.LOCAL
                        && verify?.accepted == true
                        && verify.fileName == controller.waveformFileName
                }
                // Logs the computed stop decision next to the caller's sendStop flag.
                AppLogger.logInfo(
                    "DeviceChannel",
                ) { "停止波形观察 sendStop=$stopped allowSendStop=$sendStop" }
                // With sendStop false, stopped is false, so the session is released without a stop
                // command.
                controller.releaseSession(stopped)
                true
            }
            controller.setWaveformCommandJob(call.argument<String>("observerId"), job)
        }
        "cancelCardWaveform" -> {
            try {
                // Any exception in this block, including a failed scope check, is reported as
                // recording_identity_changed.
                controller.checkScopeActive(call.argument<String>("scopeId"))
                val observerId = call.argument<String>("observerId")
                require(!observerId.isNullOrBlank()) { "recording_identity_changed" }
                // A cancel for any id other than waveformCommandObserverId succeeds without effect.
                if (observerId == controller.waveformCommandObserverId) {
                    // Only cancels the job; the session and observer fields stay as they are.
                    controller.waveformCommandJob?.cancel()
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
                controller.checkScopeActive(call.argument<String>("scopeId"))
                // Any exception here, including a failed scope check, is reported as
                // device_identity_changed.
                require(call.argument<Any>("id") == controller.activeId) {
                    "device_identity_changed"
                }
                // nativeAtMs uses the same clock as the sampleAtMs values in waveform events.
                result.success(
                    mapOf(
                        "scopeId" to controller.activeScopeId,
                        "id" to controller.activeId,
                        "nativeAtMs" to SystemClock.elapsedRealtime(),
                    ),
                )
            } catch (error: Exception) {
                result.error("device_identity_changed", "Waveform clock identity mismatch", null)
            }
        }
        else -> Unit
    }
}
