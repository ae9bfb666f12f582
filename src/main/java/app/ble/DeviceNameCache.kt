package app.ble

/** The last non-blank name seen for each address during a scan. */
internal class DeviceNameCache {
    val names: MutableMap<String, String> = HashMap()
}
