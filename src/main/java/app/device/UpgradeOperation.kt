/*
 * Tracks one firmware upgrade for a device: the job producing its result and a stage that moves
 * among preparing, transferring and triggering. Every read and write of that state goes through
 * one lock. Once triggering is reached the stage stays there, and cancellation is then refused or
 * skipped.
 */
package app.device

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

class UpgradeOperation(
    private val deviceId: String,
    private val operationId: String,
) {
    private val lock = Any()
    private var pendingResult: Job? = null
    private var stage = "preparing"

    /**
     * Read under the lock so a concurrent setPendingResult is seen whole.
     */
    val job: Job? get() = synchronized(lock) { pendingResult }

    fun setPendingResult(value: Job) {
        synchronized(lock) { pendingResult = value }
    }

    fun cancel(
        requestedDeviceId: String?,
        requestedOperationId: String?,
    ): Job? =
        synchronized(lock) {
            // Mismatched ids throw IllegalArgumentException, and a triggering stage throws
            // IllegalStateException, before anything is cancelled.
            require(
                requestedDeviceId == deviceId &&
                    requestedOperationId == operationId,
            ) { "operation_not_found" }
            // Once triggering, the upgrade cannot be cancelled. Otherwise the job is cancelled before
            // it is returned.
            check(stage != "triggering") { "ota_triggering" }
            // Returns null when no job has been set yet.
            pendingResult?.also { it.cancel() }
        }

    fun updateProgress(value: RecorderFirmwareProgress): Map<String, Any?> =
        synchronized(lock) {
            require(value.stage in setOf("preparing", "transferring", "triggering")) {
                "ota_stage_invalid"
            }
            // If the job was cancelled this throws, so progress after a cancel aborts the caller.
            pendingResult?.ensureActive()
            // Triggering latches: later preparing or transferring reports leave the stage
            // unchanged.
            if (stage != "triggering") stage = value.stage
            mapOf(
                "kind" to "progress",
                "operation" to "upgrade",
                "operationId" to operationId,
                "id" to deviceId,
                "progress" to (value.percent / 100.0),
                "stage" to stage,
                "target" to value.target,
                "message" to value.message,
            )
        }

    /** Returns the pending job; it is only cancelled while the upgrade has not started triggering. */
    fun cancelUnlessTriggering(): Job? =
        synchronized(lock) {
            // The job is returned even when it is left running.
            pendingResult?.also { if (stage != "triggering") it.cancel() }
        }

    fun isTriggering(): Boolean = synchronized(lock) { stage == "triggering" }
}
