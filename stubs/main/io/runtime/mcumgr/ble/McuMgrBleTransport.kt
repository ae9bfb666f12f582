// Stand-in for the mcumgr library's SMP-over-BLE transport (not served): each request goes to the
// stand-in device in range under the Bluetooth address (McuMgrPeer.inRange), one at a time on the
// transport's own link thread as over a radio link, and what is sent and received is logged.
package io.runtime.mcumgr.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import io.runtime.mcumgr.McuMgrException
import io.runtime.mcumgr.McuMgrPeer
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

open class McuMgrBleTransport(context: Context, val bluetoothDevice: BluetoothDevice) {
    private val link = Executors.newSingleThreadExecutor { Thread(it, "smp-link").apply { isDaemon = true } }

    val mtu: Int get() = peer().mtu

    /** Queues a request; the future gives the device's answer or its McuMgrException. */
    fun <T> send(request: String, call: (McuMgrPeer) -> T): Future<T> = link.submit(Callable {
        try {
            val peer = peer()
            log(Log.INFO, "Sending $request")
            val response = call(peer)
            log(Log.INFO, "Received ${if (response == Unit) "OK" else response}")
            response
        } catch (e: McuMgrException) {
            log(Log.ERROR, "$request failed: ${e.message}")
            throw e
        }
    })

    /** Sends a request and waits for the answer. */
    fun <T> call(request: String, call: (McuMgrPeer) -> T): T = await(send(request, call))

    open fun log(priority: Int, message: String) {}

    /** Drops the link; requests still queued fail, so no one waits on them for ever. */
    fun release() {
        link.shutdownNow().forEach { (it as? Future<*>)?.cancel(false) }
    }

    private fun peer(): McuMgrPeer = McuMgrPeer.inRange[bluetoothDevice.address]
        ?: throw McuMgrException("${bluetoothDevice.address} is not in range")

    companion object {
        fun <T> await(answer: Future<T>): T = try {
            answer.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }
}
