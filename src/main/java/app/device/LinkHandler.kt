package app.device

/** One link of LinkChain: reads a vendor's device info and recognises its scan results. */
interface LinkHandler {
    fun parseDeviceInfo(raw: Map<String, Any?>): RecorderDeviceInfo?
    fun buildVendorRecord(device: AilyScannedDevice): RecorderVendorMatch?
}
