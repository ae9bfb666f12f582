package app.device

import kotlinx.coroutines.CoroutineScope

/**
 * 内层数据流收集块
 *
 * 通过 Flow.collect 消费设备状态流
 *
 * @param controller 外层设备控制器
 * @param scopeId 当前配置作用域
 * @param id 当前设备标识
 * @see StateEventCollector 状态事件处理收集器
 */
internal class ConnectionStatusStream(
    private val controller: DeviceController,
    private val scopeId: String,
    private val id: String
) {
    /**
     * 消费设备状态变化流
     *
     * 每次状态变化都转发给 [StateEventCollector] 处理
     */
    suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the status flow completes or this coroutine is cancelled; each status
        // goes to StateEventCollector in order.
        controller.getOrCreateDeviceClient().observeState()
            .collect(StateEventCollector(controller, scopeId, id))
    }
}
