// Stand-in for the mcumgr library's image manager (not served): reads the device's image slots.
package io.runtime.mcumgr.managers

import io.runtime.mcumgr.ImageSlot
import io.runtime.mcumgr.ble.McuMgrBleTransport

class ImageManager(private val transport: McuMgrBleTransport) {
    fun list(): List<ImageSlot> = transport.call("image state read") { it.images() }
}
