/*
 * Subscribes to the device client's event flow and hands each event to a RecordingEventCollector,
 * passing the caller's scope so it can launch follow-up work.
 */
package app.device

import kotlinx.coroutines.CoroutineScope

/**
 * 录音事件数据流收集块
 */
internal class DeviceEventStream(
    private val controller: DeviceController,
    private val baseFields: Map<String, Any?>,
    private val scopeId: String,
    private val id: String
) {
    suspend fun invoke(scope: CoroutineScope) {
        controller.getOrCreateDeviceClient().deviceEvents()
            .collect(RecordingEventCollector(controller, baseFields, scopeId, id, scope))
    }
}
