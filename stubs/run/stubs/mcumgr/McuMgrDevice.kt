// Stand-in mcumgr (SMP) device for runs and tests, in place of a real one over Bluetooth. Each
// image has two slots: slot 0 holds the running image, slot 1 takes an upload. An upload comes in
// chunks, each taken only at the offset the device expects (it answers that offset otherwise),
// and fills the slot once all bytes are in. test() marks an uploaded image to run once, confirm()
// makes the running image stay or an uploaded one run for good, and reset() swaps a marked image
// into slot 0. Each chunk takes chunkDelayMs to write, as flash does.
//
// Set up and start: McuMgrDevice("00:11:22:33:44:55").apply { install(0, bytes, "1.0.0") }.switchOn()
package stubs.mcumgr

import io.runtime.mcumgr.ImageSlot
import io.runtime.mcumgr.McuMgrException
import io.runtime.mcumgr.McuMgrPeer
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

class McuMgrDevice(
    val address: String,
    override val mtu: Int = 256,
    private val chunkDelayMs: Long = 0,
) : McuMgrPeer {
    private class Slot(val data: ByteArray, val hash: ByteArray, val version: String?) {
        var pending = false
        var permanent = false
        var confirmed = false
    }

    private class Upload(val image: Int, val slot: Int, val size: Int, val hash: ByteArray) {
        val received = ByteArrayOutputStream()
    }

    private val images = sortedMapOf<Int, Array<Slot?>>()
    private var upload: Upload? = null

    /** Settings the application on the device keeps; an upgrade may erase them. */
    val appSettings = mutableMapOf<String, String>()

    /** Puts a running, confirmed image into slot 0 of [image]. */
    @Synchronized
    fun install(image: Int, data: ByteArray, version: String) {
        slotsOf(image)[0] = Slot(data, MessageDigest.getInstance("SHA-256").digest(data), version).apply { confirmed = true }
    }

    fun switchOn() = apply { McuMgrPeer.inRange[address] = this }

    fun switchOff() {
        McuMgrPeer.inRange.remove(address, this)
    }

    /** The bytes in a slot, or null while it is empty. */
    @Synchronized
    fun imageIn(image: Int, slot: Int): ByteArray? = images[image]?.get(slot)?.data

    @Synchronized
    override fun images(): List<ImageSlot> = images.flatMap { (image, slots) ->
        slots.withIndex().mapNotNull { (index, it) ->
            it?.let { ImageSlot(image, index, it.version, it.hash, true, it.pending, it.confirmed, index == 0, it.permanent) }
        }
    }

    @Synchronized
    override fun upload(image: Int, slot: Int, size: Int, hash: ByteArray, offset: Int, data: ByteArray): Int {
        if (offset == 0) upload = Upload(image, slot, size, hash)
        val current = upload ?: return 0
        if (current.image != image || offset != current.received.size()) return current.received.size()
        Thread.sleep(chunkDelayMs)
        current.received.write(data)
        if (current.received.size() >= current.size) {
            slotsOf(image)[current.slot] = Slot(current.received.toByteArray(), current.hash, null)
            upload = null
        }
        return offset + data.size
    }

    @Synchronized
    override fun eraseAppSettings() {
        appSettings.clear()
    }

    @Synchronized
    override fun test(hash: ByteArray) {
        val slot = uploaded(hash)
        slot.pending = true
        slot.permanent = false
    }

    @Synchronized
    override fun confirm(hash: ByteArray) {
        val running = images.values.firstOrNull { it[0]?.hash?.contentEquals(hash) == true }?.get(0)
        if (running != null) {
            running.confirmed = true
        } else {
            uploaded(hash).apply { pending = true; permanent = true }
        }
    }

    @Synchronized
    override fun reset() {
        upload = null
        for (slots in images.values) {
            val next = slots[1]?.takeIf { it.pending } ?: continue
            next.pending = false
            next.confirmed = next.permanent
            next.permanent = false
            slots[1] = slots[0]
            slots[0] = next
        }
    }

    private fun slotsOf(image: Int) = images.getOrPut(image) { arrayOfNulls(2) }

    private fun uploaded(hash: ByteArray): Slot =
        images.values.firstNotNullOfOrNull { slots -> slots[1]?.takeIf { it.hash.contentEquals(hash) } }
            ?: throw McuMgrException("No uploaded image has that hash")
}
