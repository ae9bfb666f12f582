/*
 * Forwards a recording-state change and its operation id to controller.handleRecordingReport.
 * Because of the cast, only RecordingChanged events avoid a ClassCastException.
 */
package app.device

/**
 * 内层挂起块 - 上报录音状态
 */
internal class RecordingReport(
    private val controller: DeviceController,
    private val event: RecordingEvent,
    private val scopeId: String,
    private val id: String,
    private val terminalOperationId: String
) {
    suspend fun invoke() {
        controller.handleRecordingReport(
            event as RecordingEvent.RecordingChanged, scopeId, id, terminalOperationId
        )
    }
}
