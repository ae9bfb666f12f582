/*
 * Describes one device found by a BLE scan. The optional identity fields default to an empty
 * string, zero or null, and equals and hashCode are written by hand over every field.
 */
package cn.evvevia.ble

/**
 * 扫描到的 BLE 设备信息
 */
data class BleDevice(
    val name: String,
    val macAddress: String,
    val rssi: Int,
    val clientId: String = "",
    val sn: String = "",
    /** 设备类型标识 */
    val deviceType: String = "",
    /** 厂商 ID */
    val manufacturerId: Int = 0,
    /** 原始扫描记录字节 */
    val rawScanRecord: ByteArray? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BleDevice) return false
        if (name != other.name) return false
        if (macAddress != other.macAddress) return false
        if (rssi != other.rssi) return false
        if (clientId != other.clientId) return false
        if (sn != other.sn) return false
        if (deviceType != other.deviceType) return false
        if (manufacturerId != other.manufacturerId) return false
        // 扫描记录按引用比较
        if (rawScanRecord != other.rawScanRecord) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + macAddress.hashCode()
        // rssi and manufacturerId are already Ints, so they go into the hash directly.
        result = 31 * result + rssi
        result = 31 * result + clientId.hashCode()
        result = 31 * result + sn.hashCode()
        result = 31 * result + deviceType.hashCode()
        result = 31 * result + manufacturerId
        // The content hash agrees with the reference check in equals, because the same array
        // always has the same content; a null record adds 0.
        result = 31 * result + (rawScanRecord?.contentHashCode() ?: 0)
        return result
    }
}
