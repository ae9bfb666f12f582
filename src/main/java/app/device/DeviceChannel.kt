package app.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger

/**
 * The device channel's owner for one engine: start registers both channels and makes its
 * controller the active one, retrying while an earlier, closed controller still retires (calls
 * meanwhile get device_retirement_pending); close disposes the controller, which then gives up the
 * active place.
 */
class DeviceChannel(context: Context, messenger: BinaryMessenger) {
    private val controller = DeviceController(context, messenger)
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false

    fun start() {
        if (closed) return
        controller.registerHandlers()
        becomeActive()
    }

    private fun becomeActive() {
        if (!closed && !controller.tryBecomeActive()) handler.postDelayed(::becomeActive, 50L)
    }

    fun close() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        // The close drains on its own, even after an earlier retirement finished.
        controller.retirementJob = controller.retirementJob?.takeIf { !it.isCompleted }
        controller.closeRequested = true
        controller.dispose()
    }
}
