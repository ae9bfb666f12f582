/*
 * Handles two Flutter method-channel calls on DeviceController: starting a firmware upgrade and
 * cancelling it. "upgrade" checks the plan against activeId and the caller's scope, then records
 * an UpgradeOperation in otaSession. It then starts a coroutine that builds the file packages and
 * runs the upgrade under operationMutex on ioDispatcher, forwarding progress while that session is
 * still current. The success path, both catch blocks and the completion handler share one
 * AtomicBoolean, so only the first of them answers the Flutter result. "cancelOperation" hands the
 * caller's ids to the current session's cancel.
 */
package app.device

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

fun DeviceController.handleOperationCall(
    call: MethodCall,
    result: MethodChannel.Result,
) {
    when (call.method) {
        "upgrade" -> {
            // Only one upgrade runs at a time; a second call while otaSession is set is refused
            // and leaves the running one alone.
            if (otaSession != null) return result.error("ota_in_progress", "OTA already running", null)
            val operationId = call.argument<String>("operationId")
            val lifecycleGeneration = call.argument<String>("id")
            val releaseSetId = call.argument<String>("releaseSetId")
            @Suppress("UNCHECKED_CAST")
            val paths = call.argument<Map<String, String>>("paths")

            @Suppress("UNCHECKED_CAST")
            val expectedFiles = call.argument<Map<String, Map<String, Any?>>>("expectedFiles")
            val minBattery = call.argument<Number>("minBattery")?.toInt()
            // The key sets of paths and expectedFiles must match exactly, so getValue in the
            // coroutine cannot miss; for example paths {a, b} with expectedFiles {a} is rejected
            // here.
            if (
                operationId.isNullOrBlank() || releaseSetId.isNullOrBlank() ||
                lifecycleGeneration.isNullOrBlank() ||
                lifecycleGeneration != activeId ||
                paths.isNullOrEmpty() || expectedFiles == null ||
                paths.keys != expectedFiles.keys || minBattery == null
            ) {
                return result.error("ota_plan_invalid", "Complete authorized OTA plan required", null)
            }
            try {
                checkScopeActive(call.argument<String>("scopeId"))
            } catch (_: Exception) {
                return result.error("device_scope_changed", "Current lifecycle is required", null)
            }
            // otaSession is set before the job exists, so an "upgrade" call arriving meanwhile
            // already sees a session in progress.
            val ota =
                UpgradeOperation(
                    lifecycleGeneration,
                    operationId,
                ).also { otaSession = it }
            // Ensures the Flutter result is answered only once.
            val replied = AtomicBoolean(false)
            // The scope id is kept so the coroutine can check the same scope again once it holds
            // the lock.
            val ownerScopeId = call.argument<String>("scopeId")
            val job =
                scope.launch(start = CoroutineStart.LAZY) {
                    try {
                        // A missing or non-numeric size, or a non-string sha256, throws with a
                        // code as its message, which the generic catch may pass through; md5 may
                        // be null.
                        val files =
                            paths.mapValues { entry ->
                                val expected = expectedFiles.getValue(entry.key)
                                RecorderFirmwarePackage(
                                    entry.value,
                                    size = (expected["size"] as? Number)?.toLong() ?: throw IllegalStateException("ota_file_size_invalid"),
                                    sha256 = expected["sha256"] as? String ?: throw IllegalStateException("ota_file_hash_invalid"),
                                    md5 = expected["md5"] as? String,
                                )
                            }
                        val outcome =
                            operationMutex.withLock {
                                kotlinx.coroutines.withContext(ioDispatcher) {
                                    checkScopeActive(ownerScopeId)
                                    if (!getOrCreateDeviceClient().isConnected || lifecycleGeneration != activeId) {
                                        throw IllegalArgumentException("device_identity_changed")
                                    }
                                    getOrCreateDeviceClient().upgradeFirmware(
                                        files = files,
                                        minBattery = minBattery,
                                    ) { progress ->
                                        if (otaSession === ota) {
                                            emitEvent(ota.updateProgress(progress))
                                        }
                                    }
                                }
                            }
                        // A reply is sent only when closed is false and no other path
                        // has already claimed the reply.
                        if (
                            !closed &&
                            replied.compareAndSet(false, true)
                        ) {
                            result.success(
                                mapOf(
                                    "success" to outcome.success,
                                    "completedTargets" to outcome.completedTargets,
                                    "failedTarget" to outcome.failedTarget,
                                    "errorCode" to outcome.errorCode,
                                ),
                            )
                        }
                    } catch (cause: CancellationException) {
                        if (
                            !closed &&
                            replied.compareAndSet(false, true)
                        ) {
                            result.error("ota_cancelled", "OTA cancelled", null)
                        }
                        // Rethrowing keeps the job cancelled; the completion handler then sees a
                        // cause, but the reply is already claimed.
                        throw cause
                    } catch (cause: Throwable) {
                        AppLogger.logWarning(
                            "DeviceChannel",
                            cause,
                        ) { "upgradeFirmware failed" }
                        if (
                            !closed &&
                            replied.compareAndSet(false, true)
                        ) {
                            // The message is passed through as the error code only when it is in
                            // knownErrorCodes or is "ota_preflight_changed". Any other failure
                            // reports "ota_failed".
                            val code =
                                cause.message
                                    ?.takeIf { it in knownErrorCodes || it == "ota_preflight_changed" }
                                    ?: "ota_failed"
                            // A failure with no message still gets "OTA failed" as its text.
                            result.error(code, cause.message ?: "OTA failed", null)
                        }
                    } finally {
                        // Cleared only when it is still this operation, so a newer session is not
                        // removed.
                        if (otaSession === ota) otaSession = null
                    }
                }
            ota.setPendingResult(job)
            // If the job ends with a cause before its body could reply, for example when it is
            // cancelled before it runs, this handler gives the only answer.
            job.invokeOnCompletion { cause ->
                if (otaSession === ota) otaSession = null
                if (cause != null &&
                    !closed &&
                    replied.compareAndSet(false, true)
                ) {
                    result.error("ota_failed", "OTA cancelled", null)
                }
            }
            job.start()
        }
        "cancelOperation" -> {
            try {
                checkScopeActive(call.argument<String>("scopeId"))
                // With no session, "operation_not_found" is reported through the catch below.
                val ota = otaSession ?: throw IllegalStateException("operation_not_found")
                ota.cancel(
                    call.argument<String>("id"),
                    call.argument<String>("operationId"),
                )
                result.success(null)
            } catch (cause: Exception) {
                // The exception's message becomes the error code, so scope failures and refusals
                // from cancel keep their own codes.
                result.error(cause.message ?: "operation_not_found", "OTA cancellation refused", null)
            }
        }
    }
}
