package app.device

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each link status as a connection event. A change while a Wi-Fi transfer runs marks the
 * identity, so downloadFiles resets the evidence and restarts the streams once it ends.
 */
internal class StateEventCollector(
    private val controller: DeviceController,
    private val scopeId: String,
    private val id: String,
) : FlowCollector<ConnectionStatus> {
    override suspend fun emit(value: ConnectionStatus) {
        if (controller.wifiTransferActive) controller.pendingStreamRestart = scopeId to id
        controller.emitEvent(mapOf(
            "kind" to "connection",
            "scopeId" to scopeId,
            "id" to id,
            "state" to value.name.lowercase(),
            // Any state other than DISCONNECTED counts as connected.
            "connected" to (value != ConnectionStatus.DISCONNECTED),
        ))
    }
}
