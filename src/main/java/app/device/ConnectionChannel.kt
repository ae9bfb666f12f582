/*
 * Dispatches the connection methods on the controller. Scan control and isConnected answer at
 * once. The scope changes reply from a coroutine on the controller's scope, after the retirement
 * they wait for. The device commands run inside runDeviceCommand and throw exceptions whose
 * message is an error code. activeScopeId and activeId are state shared across calls:
 * activateScope sets them, the retire methods need the matching scope unless a retirement is
 * running, and connect refuses another device while one is connected. A method not named here gets
 * no answer from this function.
 */
package app.device

import android.os.SystemClock
import app.device.DeviceController.SnapshotEvidence
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch

/**
 * The connection group: scanning, the scope lifecycle and the link to one recorder. Scope changes
 * and isConnected answer at once; the device commands run through runDeviceCommand.
 */
fun DeviceController.handleConnectionCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
        "scan" -> startScan(call, result)
        "stopScan" -> {
            scanJob?.cancel()
            result.success(null)
        }
        "activateScope" -> {
            val scopeId = call.argument<String>("scopeId")
            // A null or blank scopeId is rejected before any coroutine starts.
            if (scopeId.isNullOrBlank()) return result.error("device_scope_changed", "Scope id required", null)
            // A running retirement finishes first; another live scope must be retired before.
            scope.launch {
                // Waits only while retiring is true; a null job is skipped.
                retirementJob?.takeIf { retiring }?.await()
                // Activating the scope that is already active succeeds again; a different scope is
                // refused until the current one is retired.
                if (activeScopeId != null && activeScopeId != scopeId) {
                    result.error("device_scope_already_connected", "Another scope is active", null)
                } else {
                    activeScopeId = scopeId
                    // Without an id, the previous activeId stays and is echoed back.
                    call.argument<String>("id")?.let { activeId = it }
                    requestWaveformStart()
                    result.success(mapOf("scopeId" to scopeId, "id" to activeId))
                }
            }
        }
        // resetScope keeps the client and clears whatever scope is active, so a restarted Dart side
        // can start over; retireScope and the disconnects close the client of the current scope.
        "resetScope", "retireScope", "disconnect", "forceDisconnect" -> {
            val scopeId = call.argument<String>("scopeId")
            // resetScope skips this check. With active scope "A" and no retirement running,
            // retireScope with "B" answers device_scope_changed.
            if (call.method != "resetScope" && scopeId != activeScopeId && !retiring) {
                return result.error("device_scope_changed", "Current scope is required", null)
            }
            if (call.method == "forceDisconnect") otaSession?.cancelUnlessTriggering()
            // The retirement starts before the reply coroutine; only resetScope leaves the client
            // open.
            val retirement = retireSession(closeClient = call.method != "resetScope")
            scope.launch {
                val outcome = retirement.await()
                result.success(mapOf(
                    "scopeId" to scopeId,
                    "tasksDrained" to outcome.tasksDrained,
                    "sessionRetired" to outcome.sessionRetired,
                    "clientClosureRequired" to outcome.clientClosureRequired,
                    "complete" to outcome.complete,
                    "errors" to outcome.errors(),
                ))
            }
        }
        "isConnected" -> result.success(device?.isConnected == true)
        "connect" -> runDeviceCommand(call, result) {
            val id = call.argument<String>("id")
            if (id.isNullOrBlank()) throw IllegalArgumentException("device_id_required")
            // A different id is refused only while the client reports connected; the same id, or a
            // disconnected client, goes on to bind.
            if (activeId != null && activeId != id && getOrCreateDeviceClient().isConnected) {
                throw IllegalStateException("device_scope_already_connected")
            }
            if (!getOrCreateDeviceClient().bindDevice(id)) throw IllegalStateException("connection_failed")
            // Set only after a successful bind, so a failed connect keeps the previous id.
            activeId = id
            requestWaveformStart()
            true
        }
        "claimSession" -> runDeviceCommand(call, result) {
            if (!getOrCreateDeviceClient().checkBinding()) throw IllegalStateException("device_binding_rejected")
            true
        }
        "syncClock" -> runDeviceCommand(call, result) {
            // The result is recorded even when false, stamped with elapsedRealtime, a monotonic
            // clock unaffected by wall-clock changes.
            getOrCreateDeviceClient().syncTime().also { synced ->
                clockSyncEvidence = SnapshotEvidence(synced, "syncTime", SystemClock.elapsedRealtime())
            }
        }
        "setCardLanguage" -> runDeviceCommand(call, result) {
            val language = call.argument<Number>("language")?.toInt()
            // The range check keeps toByte lossless in bits: 200 passes and becomes the signed
            // byte -56.
            if (language == null || language !in 0..255) throw IllegalArgumentException("device_language_invalid")
            getOrCreateDeviceClient().setLanguage(language.toByte())
        }
    }
}
