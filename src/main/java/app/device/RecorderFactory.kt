package app.device

import cn.evvevia.ble.BleConstants

/** The recorder models scans match, by the manufacturer ids in their advertising data. */
object RecorderFactory {
    fun create() = RecorderManufacturerGroup(
        "evvevia", "Evvevia",
        listOf(RecorderModelDiscoveryProfile("recorder",
            setOf(BleConstants.MANUFACTURER_COMPANY_ID, BleConstants.MANUFACTURER_MODEL_TYPE))),
    )
}
