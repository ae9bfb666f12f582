// Stand-in for the air between the mcumgr (SMP) library's replacement and a device (the library is
// not served): a stand-in mcumgr device implements McuMgrPeer and puts itself in range under its
// Bluetooth address, where the replacement transport finds it. Also the library's image slot and
// error types.
package io.runtime.mcumgr

import java.util.concurrent.ConcurrentHashMap

/** What an mcumgr device answers, one SMP request per call. */
interface McuMgrPeer {
    /** The largest SMP packet one transport write carries. */
    val mtu: Int

    fun images(): List<ImageSlot>

    /** Takes [data] of an image of [size] bytes at [offset]; returns the offset it expects next. */
    fun upload(image: Int, slot: Int, size: Int, hash: ByteArray, offset: Int, data: ByteArray): Int

    fun eraseAppSettings()

    fun test(hash: ByteArray)

    fun confirm(hash: ByteArray)

    fun reset()

    companion object {
        /** The devices in range, by Bluetooth address. */
        val inRange = ConcurrentHashMap<String, McuMgrPeer>()
    }
}

class ImageSlot(
    val image: Int,
    val slot: Int,
    val version: String?,
    val hash: ByteArray,
    val bootable: Boolean,
    val pending: Boolean,
    val confirmed: Boolean,
    val active: Boolean,
    val permanent: Boolean,
) {
    override fun toString() = "image $image slot $slot version $version" +
        (if (active) " active" else "") + (if (confirmed) " confirmed" else "") + (if (pending) " pending" else "")
}

class McuMgrException(message: String) : Exception(message)
