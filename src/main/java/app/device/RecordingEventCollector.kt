/*
 * Handles each device notification delivered through emit. Charging and battery values are stored
 * on the controller as timestamped evidence. Recording-state changes update the controller's
 * recording fields and revision. Wi-Fi and tag notifications are only reported. Reported events go
 * to controller.emitEvent as field maps: most merge baseFields, but the recording-state map is
 * built from scopeId and id alone. When a recording change arrives while the controller has an
 * activeOperationId, further handling is launched in the outer scope, so the collect loop does not
 * wait for it.
 */
package app.device

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * 事件数据流收集器
 *
 * 处理设备通知事件（电量、充电、录音状态、Wi-Fi、标记），更新控制器状态并上报事件
 */
internal class RecordingEventCollector(
    private val controller: DeviceController,
    private val baseFields: Map<String, Any?>,
    private val scopeId: String,
    private val id: String,
    private val scope: CoroutineScope
) : FlowCollector<RecordingEvent> {

    override suspend fun emit(value: RecordingEvent) {
        handleEvent(value)
    }

    private suspend fun handleEvent(event: RecordingEvent) {
        when (event) {
            is RecordingEvent.ChargingChanged -> {
                // Timestamps use elapsedRealtime, so observation times are monotonic and
                // unaffected by wall-clock changes.
                controller.chargingEvidence = DeviceController.SnapshotEvidence(
                    value = event.charging,
                    source = "notificationCharging",
                    observedAtMs = SystemClock.elapsedRealtime()
                )
                val eventFields = baseFields + mapOf(
                    "kind" to "charging",
                    "charging" to event.charging
                )
                controller.emitEvent(eventFields)
            }
            is RecordingEvent.BatteryLevelChanged -> {
                // Levels outside 0..100, for example 101, are dropped entirely: no evidence is
                // stored and no event is emitted.
                if (event.level in 0..100) {
                    controller.batteryEvidence.set(
                        DeviceController.SnapshotEvidence(
                            value = event.level,
                            source = "notification43",
                            observedAtMs = SystemClock.elapsedRealtime()
                        )
                    )
                    val eventFields = baseFields + mapOf(
                        "kind" to "battery",
                        "level" to event.level
                    )
                    controller.emitEvent(eventFields)
                }
            }
            is RecordingEvent.RecordingChanged -> {
                // The active name prefers the controller's own recordingFileName and falls back to
                // the file name in the last stored recording report.
                val activeRecordFileName =
                    controller.recordingFileName ?: controller.lastEvidence?.report?.fileName
                // A non-recording report is ignored only when both names are non-blank and differ,
                // for example active "A" versus event "B". Reports with recording=true and reports
                // without a name always pass this check.
                if (event.recording || event.fileName.isNullOrBlank() || activeRecordFileName.isNullOrBlank() || event.fileName == activeRecordFileName) {
                    AppLogger.logInfo("DeviceChannel") { describeEvent(event) }
                } else {
                    // Returning here leaves recordingActive, lastEvidence and the revision
                    // untouched, and emits nothing.
                    return
                }

                // recordingActive is only set to true in this branch; a stop report does not clear
                // it.
                if (event.recording) {
                    controller.recordingActive = true
                }
                // A recording report that lacks a file name inherits the active one, so
                // lastEvidence keeps the name for later fallbacks such as the tag branch.
                val normalizedEvent = if (
                    event.recording &&
                    event.fileName.isNullOrBlank() &&
                    !activeRecordFileName.isNullOrBlank()
                ) {
                    event.copy(fileName = activeRecordFileName)
                } else {
                    event
                }

                controller.lastEvidence = DeviceController.RecordingEvidence(
                    report = normalizedEvent,
                    observedAtMs = SystemClock.elapsedRealtime()
                )

                // The revision counter advances once for each recording report that passes the
                // file-name check, after lastEvidence has been replaced.
                controller.recordingRevision.incrementAndGet()

                // This map reports the raw event rather than normalizedEvent, so fileName can be
                // null here even when the stored evidence was filled in.
                val eventFields = mapOf(
                    "scopeId" to scopeId,
                    "id" to id,
                    "kind" to "recordingState",
                    "source" to "notification00",
                    "recording" to event.recording,
                    "paused" to event.paused,
                    "durationSeconds" to event.durationSeconds,
                    "fileName" to event.fileName
                )
                controller.emitEvent(eventFields)

                // 存在待处理的录音操作时，在外层作用域中继续处理该状态
                val terminalOperationId = controller.activeOperationId
                // The id is read once and passed into the launched RecordingReport together with
                // the raw event, so the child keeps this id even if the controller's value changes
                // before it runs.
                if (terminalOperationId != null) {
                    scope.launch {
                        RecordingReport(controller, event, scopeId, id, terminalOperationId).invoke()
                    }
                }
            }
            is RecordingEvent.WifiStatusReported -> {
                val eventFields = baseFields + mapOf(
                    "kind" to "wifi",
                    "connected" to event.connected,
                    "ssid" to event.ssid
                )
                controller.emitEvent(eventFields)
            }
            is RecordingEvent.TagReported -> {
                // The current operation, file name and paused state are attached only as
                // candidates, and the map marks the attribution as unresolved rather than linking
                // the tag to them.
                val candidateOperationId = controller.activeOperationId
                val activeRecordFileName =
                    controller.recordingFileName ?: controller.lastEvidence?.report?.fileName
                val paused = controller.lastEvidence?.report?.paused
                val eventFields = baseFields + mapOf(
                    "kind" to "tag",
                    "duration" to event.duration,
                    "type" to event.type,
                    "timestamp" to event.timestamp,
                    "fileDuration" to event.fileDuration,
                    "candidateRecordingOperationId" to candidateOperationId,
                    "candidateFileName" to activeRecordFileName,
                    "candidatePaused" to paused,
                    "claimLevel" to "unresolved",
                    "attributionReason" to "sdk_identity_unavailable"
                )
                controller.emitEvent(eventFields)
            }
            is RecordingEvent.Other -> {}
        }
    }

    companion object {
        /**
         * 格式化录音状态事件的诊断描述
         *
         * 输出格式为：
         * "recording=true paused=false duration=10 hasFileName=true"
         */
        private fun describeEvent(event: RecordingEvent): String {
            // The cast holds because the only call site passes a RecordingChanged. Any other
            // subtype would throw ClassCastException.
            val changed = event as RecordingEvent.RecordingChanged
            return "收到录音状态通知 recording=${changed.recording} paused=${changed.paused} duration=${changed.durationSeconds} hasFileName=${!changed.fileName.isNullOrBlank()}"
        }
    }
}
