package app.device

import android.os.SystemClock
import app.device.DeviceController.BatteryTelemetryReply
import app.device.DeviceController.RecordingEvidence
import app.device.DeviceController.SnapshotEvidence
import cn.evvevia.ble.RecordingMode
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

fun DeviceController.handleDeviceQuery(
    call: MethodCall,
    result: MethodChannel.Result
) {
    // A call without a method name returns without answering.
    when (call.method ?: return) {
        "version", "firmwareVersion" -> runDeviceCommand(call, result) {
            getOrCreateDeviceClient().queryFirmwareVersion()
        }

        "versions" -> runDeviceCommand(call, result) {
            val id = call.argument<String>("id")
                ?: throw IllegalArgumentException("device_id_required")
            AppLogger.logDebug("DeviceChannel") {
                "versions id=$id connectedId=${activeId} connected=${getOrCreateDeviceClient().isConnected}"
            }
            // Rejects the call if the device disconnected or a different device is now connected.
            if (!getOrCreateDeviceClient().isConnected || id != activeId
            ) throw IllegalArgumentException("device_identity_changed")
            val versions = getOrCreateDeviceClient().queryFirmwareVersion()
                ?: throw IllegalStateException("aily_version_unavailable")
            AppLogger.logDebug("DeviceChannel") {
                "versions resolved main=${versions["main"]} wifi=${versions["wifi"]} mcu=${versions["mcu"]}"
            }
            mapOf(
                "id" to id,
                "model" to (call.argument<String>("model")?.trim().orEmpty()
                    .ifEmpty { scannedModels[id].orEmpty() }),
                "hardwareRevision" to null,
                "status" to "available",
                "versions" to versions,
                "firmwareVersion" to "v${versions["main"]}.${versions["wifi"]}.${versions["mcu"]}"
            )
        }

        "battery" -> runDeviceCommand(call, result) {
            val before = batteryEvidence.get()
            val readingStarted = SystemClock.elapsedRealtime()
            // Out-of-range percentages become null and are never stored.
            val value = getOrCreateDeviceClient().batteryLevel()?.takeIf { it in 0..100 }
            if (getOrCreateDeviceClient().isConnected && value != null) {
                // compareAndSet stores the reading only if no other reading replaced the holder
                // since this one started, so a slower, older reading cannot overwrite a newer one.
                batteryEvidence.compareAndSet(
                    before,
                    SnapshotEvidence(
                        value,
                        "query43",
                        readingStarted
                    )
                )
            }
            value
        }

        "storage" -> runDeviceCommand(call, result) {
            getOrCreateDeviceClient().queryDiskUsage()
        }

        "readDeviceSnapshot" -> runDeviceCommand(call, result) {
            if (
                call.argument<String>("id") != activeId ||
                !getOrCreateDeviceClient().isConnected
            ) throw IllegalArgumentException("device_identity_changed")
            // The generation is captured before any query so that a reconnect during the snapshot
            // can be detected later.
            val generation = recordingRevision.get()
            val started = SystemClock.elapsedRealtime()
            // One five-second budget is shared by the status query, the idle wait and the
            // follow-up queries.
            val budgetTimeout = started + 5_000L
            // A null result means the query timed out or failed. Cancellation is rethrown so the
            // caller's cancellation still propagates.
            val accepted = try {
                withTimeout(5_000L) {
                    RecordResponseParser.parseRecordStatus(
                        getOrCreateDeviceClient().recordingStatus()
                    )
                }
            } catch (timeout: TimeoutCancellationException) {
                null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                null
            }
            val pushedPaused = lastEvidence?.report?.let { it.recording && it.paused } == true
            var signedIdle: Long? = null
            // Wait for a signed idle confirmation unless the device already pushed a paused recording
            if (!pushedPaused) {
                // The idle wait is capped at the smaller of the remaining budget and one second.
                signedIdle = RecordResponseParser.awaitRecordTimeout(
                    accepted?.idle == true,
                    minOf(budgetTimeout - SystemClock.elapsedRealtime(), 1_000L),
                    generation,
                    { recordingRevision.get() },
                    { SystemClock.elapsedRealtime() },
                    { RecordResponseParser.parseRecordStatus(getOrCreateDeviceClient().recordingStatus()).idle }
                )
            }
            val mode = queryWithBudget(budgetTimeout, "query0E") {
                when (RecordResponseParser.parseRecordSource(
                    getOrCreateDeviceClient().queryRecordingMode()
                )) {
                    RecordingMode.LOCAL -> "local"
                    RecordingMode.REAL_TIME -> "realTime"
                    null -> null
                }
            }
            val storage =
                queryWithBudget(budgetTimeout, "queryE8") { getOrCreateDeviceClient().queryDiskUsage() }
            val storageMap = storage.value as? Map<*, *>
            val usedBytes = storageMap?.nonNegativeLong("used")
            val totalBytes = storageMap?.nonNegativeLong("total")
            // If used exceeds total, the units cannot be trusted, so both byte counts are reported
            // as null with storage_units_unverified.
            val unitsConsistent = !(usedBytes != null && totalBytes != null && usedBytes > totalBytes)
            // A confirmation from an older connection generation does not count
            if (recordingRevision.get() != generation) signedIdle = null
            // Stopping on a confirmed idle still clears the capture only once the recorder reports
            // it is no longer active.
            if (signedIdle != null && activeOperationId != null) {
                recordingActive = false
                if (liveRecorderLazy.isInitialized()) liveRecorder.stopCapture()
                if (!liveRecorderLazy.isInitialized() || !liveRecorder.isCapturing()) {
                    activeOperationId = null
                    recordingFileName = null
                }
            }
            val observation = lastEvidence?.takeIf { it.report.recording }
            val observedState = observation?.report
            // The query result drives the snapshot only when the connection generation is
            // unchanged and the device accepted the status query; otherwise the pushed observation
            // is used.
            val useObservation = !(recordingRevision.get() == generation && accepted != null && accepted.accepted)
            // Precedence is signed idle, then the observation, then the accepted query, which
            // implies recording.
            val recordingValue = if (signedIdle != null) false
            else if (useObservation) observedState?.recording else true
            // When the query result is used, an observation only counts if it is recording the
            // same file the query reported.
            val matchedObservation = observation?.takeIf {
                useObservation || (it.report.recording && it.report.fileName == accepted?.fileName)
            }
            val recordingState = if (signedIdle != null) "idle" else when (val state = matchedObservation?.report) {
                null -> "unknown"
                else -> if (state.recording) {
                    if (state.paused) "paused" else "recording"
                } else "idle"
            }
            // A zero duration from an observation is treated as unknown.
            val durationSeconds = if (useObservation) observedState?.durationSeconds?.takeIf { it > 0 }
            else accepted?.durationSeconds
            val fileName = if (useObservation) observedState?.fileName else accepted?.fileName
            val source = if (signedIdle != null) "query1E2"
            else if (useObservation && observation != null) observation.source
            else "query1E"
            // The timestamp is the signed idle time, else the observation time, else the snapshot
            // start.
            val observedAt = signedIdle ?: if (useObservation) observation?.observedAtMs else started
            val now = SystemClock.elapsedRealtime()
            val battery = batteryEvidence.get()
            mapOf(
                "protocolVersion" to 1,
                "scopeId" to activeScopeId,
                "id" to activeId,
                "snapshotSequence" to eventSequence.get(),
                "communicationFresh" to (accepted != null && (accepted.accepted || accepted.idle)),
                "recordingActive" to evidenceEntry(
                    now,
                    recordingValue,
                    source,
                    observedAt
                ),
                "recordingState" to evidenceEntry(
                    now,
                    recordingState,
                    if (signedIdle != null) "query1E2" else matchedObservation?.source ?: "notification00",
                    signedIdle ?: matchedObservation?.observedAtMs
                ),
                "durationSeconds" to evidenceEntry(now, durationSeconds, source, observedAt),
                "fileName" to evidenceEntry(now, fileName, source, observedAt),
                "mode" to evidenceFrom(now, mode, "query0E"),
                "batteryPercent" to evidenceEntry(
                    now,
                    battery?.value,
                    battery?.source ?: "query43",
                    battery?.observedAtMs,
                    battery?.errorCode,
                    1_800_000L
                ),
                "charging" to evidenceFrom(
                    now,
                    chargingEvidence,
                    "notificationCharging"
                ),
                "clockSync" to evidenceFrom(now, clockSyncEvidence, "syncTime"),
                "storageUsedBytes" to evidenceEntry(
                    now,
                    usedBytes?.takeIf { unitsConsistent }, "queryE8",
                    storage.observedAtMs,
                    storage.errorCode
                        ?: if (usedBytes != null && unitsConsistent) null else "storage_units_unverified"
                ),
                "storageTotalBytes" to evidenceEntry(
                    now,
                    totalBytes?.takeIf { unitsConsistent }, "queryE8",
                    storage.observedAtMs,
                    storage.errorCode
                        ?: if (totalBytes != null && unitsConsistent) null else "storage_units_unverified"
                ),
                "storageUsage" to evidenceEntry(
                    now,
                    storageMap?.get("rawUsage") as? String,
                    "queryE8",
                    storage.observedAtMs,
                    storage.errorCode
                )
            )
        }

        "info" -> runDeviceCommand(call, result) {
            if (
                call.argument<String>("id") != activeId ||
                !getOrCreateDeviceClient().isConnected
            ) throw IllegalArgumentException("device_identity_changed")
            val raw = getOrCreateDeviceClient().queryDeviceInfo()
                ?: throw IllegalStateException("device_info_unavailable")
            (if (raw["source"] != "query24") {
                LinkChain().resolve(raw)?.toMap()
            } else null) ?: raw
        }

        "recordingStatus" -> runDeviceCommand(call, result) {
            var generation = recordingRevision.get()
            var status = RecordResponseParser.parseRecordStatus(
                getOrCreateDeviceClient().recordingStatus()
            )
            var pushedPaused = lastEvidence?.report?.takeIf { it.recording && it.paused }
            var signedIdle: Long? = null
            var attempts = 0
            // An idle report is only trusted once it is confirmed; retry once if the connection changed meanwhile
            while (attempts < 2 && pushedPaused == null && status.idle) {
                signedIdle = RecordResponseParser.awaitRecordTimeout(
                    status.idle,
                    5_000L,
                    generation,
                    { recordingRevision.get() },
                    { SystemClock.elapsedRealtime() },
                    {
                        status = RecordResponseParser.parseRecordStatus(getOrCreateDeviceClient().recordingStatus())
                        status.idle
                    }
                )
                if (signedIdle != null) break
                val pushedNow = lastEvidence?.report?.takeIf { it.recording && it.paused }
                if (pushedNow != null) {
                    pushedPaused = pushedNow
                    break
                }
                if (attempts == 0 && status.idle && recordingRevision.get() != generation) {
                    generation = recordingRevision.get()
                    status = RecordResponseParser.parseRecordStatus(getOrCreateDeviceClient().recordingStatus())
                    attempts++
                } else break
            }
            // The capture is cleared only when the recorder was already inactive before the stop
            // call. The snapshot handler instead checks after stopping.
            if (signedIdle != null && activeOperationId != null &&
                (!liveRecorderLazy.isInitialized() || !liveRecorder.isCapturing())
            ) {
                recordingActive = false
                if (liveRecorderLazy.isInitialized()) liveRecorder.stopCapture()
                activeOperationId = null
                recordingFileName = null
            }
            val observed = lastEvidence?.report?.takeIf { it.recording }
            val sameFile = observed != null && observed.fileName == status.fileName
            if (status.accepted) {
                val name = status.fileName
                if (name != null && name.isNotBlank() && recordingRevision.get() == generation) {
                    // The query result is kept as the observation only for a non-blank file name
                    // on an unchanged generation. The paused flag is carried over only from an
                    // observation of the same file.
                    lastEvidence = RecordingEvidence(
                        RecordingEvent.RecordingChanged(
                            true,
                            sameFile && observed!!.paused,
                            status.durationSeconds ?: 0,
                            status.fileName
                        ),
                        SystemClock.elapsedRealtime(),
                        "query1E"
                    )
                }
            }
            // The non-null assertion holds because sameFile implies observed is non-null. A null
            // result means the paused state is unknown.
            val paused = if (status.accepted) sameFile && observed!!.paused
            else if (pushedPaused != null) true else null
            // Null means recording state is unknown: no acceptance, no pushed pause and no
            // confirmed idle.
            val recording = when {
                status.accepted -> true
                pushedPaused != null -> true
                signedIdle != null -> false
                else -> null
            }
            AppLogger.logInfo("DeviceChannel") {
                "查询录音状态0x1E result=$recording accepted=${status.accepted} " +
                    "idle=${status.idle} knownPaused=${pushedPaused != null} " +
                    "signedIdle=${signedIdle != null} duration=${status.durationSeconds}"
            }
            mapOf(
                "recording" to recording,
                "paused" to paused,
                "duration" to (status.durationSeconds ?: pushedPaused?.durationSeconds),
                "name" to (status.fileName ?: pushedPaused?.fileName)
            )
        }

        "recordingMode" -> runDeviceCommand(call, result) {
            RecordResponseParser.parseRecordSource(getOrCreateDeviceClient().queryRecordingMode())?.name
        }

        "queryRecordingMode" -> runDeviceCommand(call, result) {
            RecordResponseParser.parseRecordSource(getOrCreateDeviceClient().queryRecordingMode())?.name
        }

        "readBatteryTelemetry" -> {
            // Taken before runDeviceCommand so the log can separate queue wait from read time.
            val queuedAt = SystemClock.elapsedRealtime()
            runDeviceCommand(call, result) {
                val requestId = call.argument<String>("requestId")
                val requestedId = call.argument<String>("id")
                if (
                    requestedId != activeId ||
                    !getOrCreateDeviceClient().isConnected ||
                    requestId.isNullOrBlank()
                ) throw IllegalArgumentException("device_identity_changed")

                val before = batteryEvidence.get()
                val readingStarted = SystemClock.elapsedRealtime()
                // A null failure means the holder was updated. The reply carries the holder's
                // current reading, which may come from another call.
                val failure = try {
                    val rawValue = withTimeout(5_000) {
                        getOrCreateDeviceClient().batteryLevel()
                    }
                    // Percentages outside 0..100 are rejected as invalid.
                    val value = rawValue?.takeIf { it in 0..100 }
                    if (value == null) {
                        "invalid_value"
                    } else if (getOrCreateDeviceClient().isConnected) {
                        batteryEvidence.compareAndSet(
                            before,
                            SnapshotEvidence(
                                value,
                                "query43",
                                readingStarted
                            )
                        )
                        null
                    } else {
                        "query_failed"
                    }
                } catch (timeout: TimeoutCancellationException) {
                    "timeout"
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    "query_failed"
                }
                AppLogger.logDebug("DeviceChannel") {
                    "电量读取 queueMs=${readingStarted - queuedAt} " +
                        "readMs=${SystemClock.elapsedRealtime() - readingStarted} " +
                        "outcome=${failure ?: "updated"}"
                }
                BatteryTelemetryReply(
                    activeScopeId,
                    requestedId,
                    requestId,
                    batteryEvidence.get(),
                    failure
                )
            }
        }

        else -> {}
    }
}

// Runs one query within the remaining snapshot budget, capped at one second per query
private suspend fun DeviceController.queryWithBudget(
    budgetTimeout: Long,
    operation: String,
    query: suspend () -> Any?
): SnapshotEvidence {
    // When the budget is already spent, no query is sent. A timestamp is recorded only when the
    // query returned a value.
    val started = SystemClock.elapsedRealtime()
    val timeoutMillis = budgetTimeout - started
    if (timeoutMillis <= 0) {
        return SnapshotEvidence(null, operation, null, "device_snapshot_budget_exhausted")
    }
    return try {
        // Each query gets at most one second, even when more budget remains.
        val value = withTimeout(minOf(timeoutMillis, 1_000L)) { query() }
        SnapshotEvidence(
            value,
            operation,
            if (value != null) started else null,
            if (value == null) "device_snapshot_unavailable" else null
        )
    } catch (timeout: TimeoutCancellationException) {
        SnapshotEvidence(null, operation, null, "device_snapshot_query_timeout")
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        SnapshotEvidence(null, operation, null, "device_snapshot_query_failed")
    }
}

private fun DeviceController.evidenceFrom(
    now: Long,
    evidence: SnapshotEvidence?,
    fallbackSource: String
): Map<String, Any?> =
    evidenceEntry(
        now,
        evidence?.value,
        evidence?.source ?: fallbackSource,
        evidence?.observedAtMs,
        evidence?.errorCode
    )

private fun DeviceController.evidenceEntry(
    now: Long,
    value: Any?,
    source: String?,
    observedAtMs: Long? = null,
    errorCode: String? = null,
    maxAgeMs: Long = 15_000L
): Map<String, Any?> {
    // A value counts as known only with a non-null value other than "unknown" and a timestamp. For
    // example, now=20_000 and observedAt=4_000 give an age of 16_000, which is stale under the
    // 15_000 default.
    val known = value != null && value != "unknown" && observedAtMs != null
    // Age is clamped at zero when the timestamp is later than now.
    val age = observedAtMs?.let { maxOf(now - it, 0L) }
    val quality = when {
        !known -> "unknown"
        // The non-null assertion holds because known requires observedAtMs.
        age!! >= maxAgeMs -> "stale"
        else -> "confirmed"
    }
    return mapOf(
        "value" to value,
        "source" to source,
        "quality" to quality,
        "observedAtMs" to if (known) observedAtMs else null,
        "ageMs" to if (known) age else null,
        "errorCode" to (errorCode ?: if (known) null else "unavailable")
    )
}

/**
 * Only Int and Long values are accepted. Any other type, or a negative value, gives null.
 */
private fun Map<*, *>.nonNegativeLong(key: String): Long? =
    when (val value = this[key]) {
        is Int -> value.toLong().takeIf { it >= 0L }
        is Long -> value.takeIf { it >= 0L }
        else -> null
    }
