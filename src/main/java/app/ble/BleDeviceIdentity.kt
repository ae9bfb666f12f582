/*
 * Groups clientId, sn and deviceType into one data class with value equality and copy.
 */
package app.ble

data class BleDeviceIdentity (
    val clientId: String,
    val sn: String,
    val deviceType: String,
)
