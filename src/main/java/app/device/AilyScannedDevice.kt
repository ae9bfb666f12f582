package app.device

/**
 * 扫描到的设备信息。
 */
data class AilyScannedDevice(
    val macAddress: String,
    val name: String,
    val rssi: Int,
    val serialNumber: String,
    val deviceType: String,
    val clientId: String,
    val manufacturerDataIds: Set<Int>,
    val manufacturerGroup: RecorderManufacturerGroup?,
)
