/*
 * Reads the device's raw recording-status bytes, parses them, and returns only the parsed accepted
 * flag.
 */
package app.device

/**
 * 内层挂起块 - 读取设备状态
 *
 * 读取设备响应字节并解析，返回其中的状态标志
 */
internal class RecordingStatusQuery(
    private val controller: DeviceController
) {
    suspend operator fun invoke(): Boolean {
        val bytes = controller.getOrCreateDeviceClient().recordingStatus()
        val status = RecordResponseParser.parseRecordStatus(bytes)
        return status.accepted
    }
}
