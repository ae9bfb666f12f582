/*
 * Each method runs inside runDeviceCommand, which receives the block's value or its thrown error.
 * The recording identity (activeOperationId, recordingFileName and recordingActive) is set only
 * once the recorder returns a file name. A stop or releaseLocalCapture clears it, and a new start
 * is refused while any part of it, or a live capture, remains.
 */
package app.device

import cn.evvevia.ble.RecordingMode
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The recording group. A start claims the recording identity (recordingOperationId and the file
 * the recorder names); the controls and the tag mark must present that identity. startCapture
 * records in real-time mode and streams the decoded audio as `audio` events.
 */
fun DeviceController.handleRecordingCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
        "startRecording", "startCardRecording", "startCapture" -> runDeviceCommand(call, result) {
            val id = call.argument<String>("id")
            val operationId = call.argument<String>("recordingOperationId")
            // A missing id fails the same way as a changed one.
            if (id == null || id != activeId || !getOrCreateDeviceClient().isConnected) {
                throw IllegalArgumentException("device_identity_changed")
            }
            if (operationId.isNullOrBlank()) throw IllegalArgumentException("recording_identity_changed")
            // A capture that has ended on its own still counts as busy until stopCapture or
            // releaseLocalCapture.
            if (activeOperationId != null || recordingFileName != null || liveRecorder.isBusy()) {
                throw IllegalStateException("recording_already_active")
            }
            val capture = call.method == "startCapture"
            if (capture) cleanupLegacyFiles()
            val client = getOrCreateDeviceClient()
            // The mode is set before the capture subscribes and before the recorder starts.
            client.setRecordingMode(if (capture) RecordingMode.REAL_TIME else RecordingMode.LOCAL)
            if (capture) {
                // The capture subscribes before startRecording, so the stream is already being
                // collected when the recorder begins. Each chunk is emitted with the scopeId read
                // from the call at that moment.
                liveRecorder.startCapture(AsrModel.fromName(call.argument<String>("model").orEmpty())) { rate, pcm ->
                    emitAudioChunk(call.argument("scopeId"), id, operationId, rate, pcm)
                }
            }
            val fileName = try {
                // timeoutSeconds defaults to 0 when absent.
                client.startRecording(call.argument<Number>("timeoutSeconds")?.toInt() ?: 0)
                    ?: throw IllegalStateException("recording_state_unverified")
            } catch (error: Throwable) {
                // Any failure, cancellation included, winds the capture down so isBusy does not
                // block the next start; no identity has been set yet.
                if (capture) liveRecorder.stopCapture()
                throw error
            }
            activeOperationId = operationId
            recordingFileName = fileName
            recordingActive = true
            fileName
        }
        "pauseRecording", "resumeRecording", "stopRecording", "stopCapture", "controlCardRecording" ->
            runDeviceCommand(call, result) {
                validateRecordingIdentity(call)
                // stopRecording and stopCapture both become stop; controlCardRecording takes its
                // action from the argument.
                val action = when (call.method) {
                    "controlCardRecording" -> call.argument<String>("action")
                    "pauseRecording" -> "pause"
                    "resumeRecording" -> "resume"
                    else -> "stop"
                }
                val client = getOrCreateDeviceClient()
                // The recorder command runs before any local state changes, so a failed command
                // leaves the identity in place.
                when (action) {
                    "pause" -> client.pauseRecording()
                    "resume" -> client.resumeRecording()
                    "stop" -> client.stopRecording()
                    else -> throw IllegalArgumentException("invalid_recording_action")
                }
                if (action != "stop") return@runDeviceCommand true
                // After a capture the counters are returned; a plain recording returns true.
                val capture = if (liveRecorder.isBusy()) liveRecorder.stopCapture() else null
                // Read before clearing so the recordingEnded event still carries the ended
                // operation.
                val operationId = activeOperationId
                activeOperationId = null
                recordingFileName = null
                recordingActive = false
                emitEvent(mapOf(
                    "kind" to "recordingEnded",
                    "scopeId" to activeScopeId,
                    "id" to activeId,
                    "recordingOperationId" to operationId,
                ))
                capture?.let {
                    mapOf("pcmBytes" to it.pcmBytes, "receivedBytes" to it.receivedBytes,
                        "droppedChunks" to it.droppedChunks, "stopFailure" to it.stopFailure)
                } ?: true
            }
        "appTagMark" -> runDeviceCommand(call, result) {
            validateRecordingIdentity(call)
            getOrCreateDeviceClient().markAppTag()
            true
        }
        // Ends the phone-side capture, forgets the recording identity and clears legacy capture
        // files; the recorder is not commanded.
        "releaseLocalCapture" -> runDeviceCommand(call, result) {
            if (liveRecorder.isBusy()) liveRecorder.stopCapture()
            activeOperationId = null
            recordingFileName = null
            recordingActive = false
            cleanupLegacyFiles()
            true
        }
    }
}
