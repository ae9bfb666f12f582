/*
 * Groups of log tags, one group per module, for setting levels per module.
 */
package cn.evvevia.logging

/** 按模块设置日志等级时，模块包含的 tag。 */
enum class AilyLogModule(val tags: Collection<String>) {
    BLE(setOf("BleManager", "AilyNordicBleClient")),
    OTA(setOf("OtaTransferManager")),
    WIFI(setOf("WifiTransferManager")),
}
