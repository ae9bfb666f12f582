/*
 * Holds a BLE scan identity and, at construction, derives the UTF-8 byte lengths and two 16-bit
 * ids from it. Construction throws IllegalArgumentException if clientId or deviceType has fewer
 * than two UTF-8 bytes, or if sn is empty.
 */
package cn.evvevia.ble

data class BleScanDeviceIdentityConfig(
    val clientId: String,
    val sn: String,
    val deviceType: String
) {
    internal val clientIdByteLength: Int = clientId.toByteArray(Charsets.UTF_8).size
    internal val snByteLength: Int = sn.toByteArray(Charsets.UTF_8).size
    internal val companyManufacturerId: Int = manufacturerIdFrom(clientId, "clientId")
    internal val modelManufacturerId: Int = manufacturerIdFrom(deviceType, "deviceType")

    init {
        require(snByteLength > 0) { "sn must not be empty" }
    }

    // Little-endian 16-bit id from the first two UTF-8 bytes
    private fun manufacturerIdFrom(text: String, fieldName: String): Int {
        val bytes = text.toByteArray(Charsets.UTF_8)
        require(bytes.size >= MANUFACTURER_ID_BYTE_LENGTH) {
            "$fieldName must contain at least $MANUFACTURER_ID_BYTE_LENGTH UTF-8 bytes"
        }
        // Masking with 0xFF stops negative bytes from sign-extending, so bytes 0x41, 0x42 give
        // 0x4241.
        return (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
    }

    companion object {
        private const val MANUFACTURER_ID_BYTE_LENGTH = 2
    }
}
