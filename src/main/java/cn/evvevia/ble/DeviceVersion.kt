package cn.evvevia.ble

/**
 * 设备版本信息
 */
data class DeviceVersion(
    val main: String,   // 主版本
    val wifi: String,   // WIFI 版本
    val mcu: String
) {
    /**
     * For example, main 1, wifi 2 and mcu 3 give v1.2.3.
     */
    override fun toString(): String = "v$main.$wifi.$mcu"
}
