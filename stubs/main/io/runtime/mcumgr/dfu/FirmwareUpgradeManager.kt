// Stand-in for the mcumgr library's firmware upgrade manager (not served). On its own thread it
// reads the device's images (VALIDATE) and leaves out those already running, uploads the rest in
// chunks with up to windowCapacity chunks in flight (UPLOAD), then, by mode, erases the app
// settings, marks the images for test, resets the device so it swaps them in, waits the estimated
// swap time and confirms them. pause() holds the upload between chunks, cancel() stops the
// upgrade at the next chunk or step; the callback hears each state change, the upload progress
// and how the upgrade ended.
package io.runtime.mcumgr.dfu

import io.runtime.mcumgr.McuMgrException
import io.runtime.mcumgr.ble.McuMgrBleTransport
import java.security.MessageDigest
import java.util.concurrent.Future
import kotlin.concurrent.thread

interface FirmwareUpgradeCallback {
    fun onStateChanged(prevState: FirmwareUpgradeManager.State, newState: FirmwareUpgradeManager.State)

    fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long)

    fun onUpgradeCompleted()

    fun onUpgradeFailed(state: FirmwareUpgradeManager.State, error: McuMgrException)

    fun onUpgradeCanceled(state: FirmwareUpgradeManager.State)
}

class FirmwareUpgradeManager(
    private val transport: McuMgrBleTransport,
    private val callback: FirmwareUpgradeCallback,
) {
    enum class State { NONE, VALIDATE, UPLOAD, ERASE_APP_SETTINGS, TEST, RESET, CONFIRM, SUCCESS }

    enum class Mode { TEST_AND_CONFIRM, TEST_ONLY, CONFIRM_ONLY, UPLOAD_ONLY }

    class Settings(
        val estimatedSwapTime: Long,
        val eraseAppSettings: Boolean,
        val windowCapacity: Int,
        val memoryAlignment: Int,
        /** The device's reassembly buffer; 0 sends one chunk per transport packet. */
        val reassemblyBufferSize: Int,
        val mode: Mode,
    )

    /** An image to upload; without a hash, its SHA-256 stands for it. */
    class Image(val image: Int, val slot: Int, val hash: ByteArray?, val data: ByteArray)

    private class Canceled : Exception()

    private val lock = Object()
    private var worker: Thread? = null
    @Volatile private var paused = false
    @Volatile private var canceled = false
    @Volatile var state = State.NONE
        private set
    val isPaused get() = paused
    val isInProgress get() = worker?.isAlive == true

    fun start(images: List<Image>, settings: Settings) {
        synchronized(lock) {
            if (worker?.isAlive == true) throw McuMgrException("An upgrade is in progress")
            paused = false
            canceled = false
            state = State.NONE
            worker = thread(name = "firmware-upgrade") { run(images, settings) }
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() = synchronized(lock) {
        paused = false
        lock.notifyAll()
    }

    fun cancel() = synchronized(lock) {
        canceled = true
        lock.notifyAll()
    }

    private fun run(images: List<Image>, settings: Settings) {
        try {
            moveTo(State.VALIDATE)
            val slots = transport.call("image state read") { it.images() }
            val hashes = images.associateWith { it.hash ?: MessageDigest.getInstance("SHA-256").digest(it.data) }
            val todo = images.filterNot { image ->
                slots.any { it.image == image.image && it.active && it.hash.contentEquals(hashes.getValue(image)) }
            }
            if (todo.isNotEmpty()) {
                moveTo(State.UPLOAD)
                todo.forEach { upload(it, hashes.getValue(it), settings) }
                if (settings.mode != Mode.UPLOAD_ONLY && settings.eraseAppSettings) {
                    moveTo(State.ERASE_APP_SETTINGS)
                    transport.call("erase app settings") { it.eraseAppSettings() }
                }
                when (settings.mode) {
                    Mode.TEST_AND_CONFIRM, Mode.TEST_ONLY -> {
                        moveTo(State.TEST)
                        todo.forEach { image -> transport.call("image test") { it.test(hashes.getValue(image)) } }
                        reset(settings)
                        if (settings.mode == Mode.TEST_AND_CONFIRM) confirm(todo, hashes)
                    }
                    Mode.CONFIRM_ONLY -> {
                        confirm(todo, hashes)
                        reset(settings)
                    }
                    Mode.UPLOAD_ONLY -> {}
                }
            }
            moveTo(State.SUCCESS)
            callback.onUpgradeCompleted()
        } catch (e: Canceled) {
            callback.onUpgradeCanceled(state)
        } catch (e: Exception) {
            callback.onUpgradeFailed(state, e as? McuMgrException ?: McuMgrException(e.toString()))
        }
    }

    private fun moveTo(newState: State) {
        if (canceled) throw Canceled()
        val prevState = state
        state = newState
        callback.onStateChanged(prevState, newState)
    }

    private fun reset(settings: Settings) {
        moveTo(State.RESET)
        transport.call("reset") { it.reset() }
        Thread.sleep(settings.estimatedSwapTime)
    }

    private fun confirm(images: List<Image>, hashes: Map<Image, ByteArray>) {
        moveTo(State.CONFIRM)
        images.forEach { image -> transport.call("image confirm") { it.confirm(hashes.getValue(image)) } }
    }

    private fun upload(image: Image, hash: ByteArray, settings: Settings) {
        val size = image.data.size
        val packet = if (settings.reassemblyBufferSize > 0) settings.reassemblyBufferSize else transport.mtu
        val chunk = maxOf(packet - packet % settings.memoryAlignment, settings.memoryAlignment)
        // Each chunk in flight with the offset the device should answer when it took it.
        val inFlight = ArrayDeque<Pair<Future<Int>, Int>>()
        var next = 0
        var acked = 0
        while (acked < size) {
            synchronized(lock) {
                while (paused && !canceled) lock.wait()
            }
            if (canceled) throw Canceled()
            while (inFlight.size < maxOf(settings.windowCapacity, 1) && next < size) {
                val offset = next
                val data = image.data.copyOfRange(offset, minOf(size, offset + chunk))
                next = offset + data.size
                inFlight.addLast(transport.send("upload image ${image.image} offset $offset (${data.size} bytes)") {
                    it.upload(image.image, image.slot, size, hash, offset, data)
                } to next)
            }
            val (answer, expected) = inFlight.removeFirst()
            acked = McuMgrBleTransport.await(answer)
            if (acked != expected) {
                // The device wants another offset: let the chunks in flight land, then go on from there.
                inFlight.forEach { McuMgrBleTransport.await(it.first) }
                inFlight.clear()
                next = acked
            }
            callback.onUploadProgressChanged(acked, size, System.currentTimeMillis())
        }
    }
}
