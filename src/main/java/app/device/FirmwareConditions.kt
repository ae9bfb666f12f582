/*
 * Holds idle state and battery level for a firmware upgrade; either may be null.
 */
package app.device

data class RecorderFirmwareConditions(
    val idle: Boolean?,
    val battery: Int?,
)
