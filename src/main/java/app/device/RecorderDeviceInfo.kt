/*
 * Holds a recorder's identity and status. toMap flattens it under the property names and keeps
 * null fields as null values.
 */
package app.device

data class RecorderDeviceInfo(
    val deviceId: String,
    val deviceName: String?,
    val model: String?,
    val sn: String?,
    val battery: Int,
    val charging: Boolean?,
    val firmwareVersion: String?,
    val vendor: String,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "deviceId" to deviceId, "deviceName" to deviceName, "model" to model, "sn" to sn,
        "battery" to battery, "charging" to charging, "firmwareVersion" to firmwareVersion, "vendor" to vendor,
    )
}
