/*
 * Converts a recorder's raw key-value map into a RecorderDeviceInfo stamped with this mapper's
 * vendor, and yields a vendor match only for scanned devices that ManufacturerData supports.
 */
package app.device

class DeviceInfoMapper : LinkHandler {
    val vendor = "evvevia"

    override fun parseDeviceInfo(raw: Map<String, Any?>): RecorderDeviceInfo? {
        // A missing or non-numeric battery rejects the whole map; a fractional value is truncated,
        // e.g. 87.9 becomes 87.
        val battery = raw["battery"] as? Number ?: return null
        return RecorderDeviceInfo(
            raw["deviceId"] as? String ?: "",
            raw["deviceName"] as? String,
            raw["model"] as? String,
            raw["sn"] as? String,
            battery.toInt(),
            raw["charging"] as? Boolean,
            raw["firmwareVersion"] as? String,
            vendor,
        )
    }

    /**
     * Returns null unless ManufacturerData reports the device as supported.
     */
    override fun buildVendorRecord(device: AilyScannedDevice): RecorderVendorMatch? =
        with(ManufacturerData) { device.isSupported() }
            .takeIf { it }
            ?.let { RecorderVendorMatch(vendor, mapOf("vendor" to vendor)) }
}
