/*
 * Vendor name paired with its matched key-value fields.
 */
package app.device

data class RecorderVendorMatch(
    val vendor: String,
    val fields: Map<String, String>,
)
