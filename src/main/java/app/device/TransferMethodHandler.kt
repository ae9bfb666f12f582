/*
 * Routes Flutter method-channel calls that list, decode, download, resume, re-route, cancel,
 * delete and clean up recordings on the connected device. The shared state is
 * controller.pendingTasks, keyed by taskId: decode and download register an ActiveTransfer
 * (coroutine job plus optional TransferJob) after runDeviceCommand returns, and completion
 * handlers remove an entry only while it is still the same object. Most branches check the taskId,
 * device id (activeId), connection and recording state before touching the device. Later calls
 * (cancel, cleanup, delete, new downloads) wait for or drop entries whose job has ended and whose
 * TransferJob reports isFinished.
 */
package app.device

import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.launch

/**
 * Every branch must finish the MethodChannel.Result exactly once, either directly or through
 * runDeviceCommand. A method name not listed here gets no reply.
 */
object TransferMethodHandler {

    /**
     * The result is finished here, inside runDeviceCommand, or later from a coroutine on
     * controller.scope (cancelTransfer and cleanupOwnerTransferWorkspaces), so the reply can
     * arrive after this method returns.
     */
    fun handleCall(controller: DeviceController, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getFileList", "fileList" -> controller.runDeviceCommand(call, result) {
                // Both method names give the same listing; each device entry is converted by
                // toFileMap, resolved through with(controller).
                controller.getOrCreateDeviceClient().listFiles().map { with(controller) { it.toFileMap() } }
            }
            "decodeAsrFiles" -> {
                // A missing list becomes empty here, and the empty case is then rejected inside
                // the command, so that error goes through runDeviceCommand.
                @Suppress("UNCHECKED_CAST") val files = call.argument<List<Map<String, Any?>>>("files") ?: emptyList()
                val model = call.argument<String>("model") ?: ""
                val taskId = call.argument<String>("taskId")
                // Checked before runDeviceCommand so result.error is the only reply. Any
                // registered entry blocks a decode, even one whose job has ended but whose
                // download TransferJob is not yet finished; downloadFiles uses a looser check.
                if (taskId.isNullOrBlank() || controller.pendingTasks.isNotEmpty()) {
                    result.error("transfer_in_flight", "Transfer identity required and only one transfer may run", null)
                    return
                }
                val job = controller.runDeviceCommand(call, result) {
                    if (files.isEmpty()) throw IllegalArgumentException("请选择录音文件")
                    // canonicalFile resolves ".." and symlinks, so the parentFile test compares
                    // real paths. Only files directly inside the workspace pass: root/a.wav is
                    // accepted, while root/sub/a.wav (parent root/sub) and root/../a.wav (parent
                    // outside root) are refused.
                    val root = controller.transferWorkspace(call).canonicalFile
                    files.forEach { file ->
                        val path = file["path"] as? String ?: ""
                        val candidate = File(path).canonicalFile
                        if (candidate.parentFile != root || !candidate.isFile) {
                            throw IllegalArgumentException("transfer_path_invalid")
                        }
                    }
                    controller.decodeFiles(files, AsrModel.fromKey(model))
                }
                // A decode has no TransferJob, so later checks that treat a null transfer as
                // finished rely on the job alone.
                val active = DeviceController.ActiveTransfer(
                    call.argument("scopeId"),
                    call.argument("id"),
                    job,
                    null,
                )
                // The entry is registered after runDeviceCommand returns, so the job may already be
                // running or finished when it appears here.
                controller.pendingTasks[taskId] = active
                // If the job has already completed, invokeOnCompletion runs the handler at once,
                // so a decode that ends before registration is still removed. remove(key, value)
                // leaves alone any newer entry stored under the same taskId.
                job.invokeOnCompletion {
                    controller.pendingTasks.remove(taskId, active)
                }
            }
            "prepareTransferWorkspace" -> controller.runDeviceCommand(call, result) {
                // Any registered task, active or not, blocks preparing a workspace.
                if (controller.pendingTasks.isNotEmpty()) throw IllegalStateException("transfer_in_flight")
                val workspace = controller.transferWorkspace(call).canonicalFile
                // isDirectory is tested first because mkdirs returns false when the directory
                // already exists; without it a reused workspace would be reported unavailable.
                if (!workspace.isDirectory && !workspace.mkdirs()) {
                    throw IllegalStateException("transfer_workspace_unavailable")
                }
                // scopeId, taskId and workspaceKey are echoed as found and may be null.
                mapOf("path" to workspace.absolutePath, "scopeId" to controller.activeScopeId, "taskId" to call.argument("taskId"), "workspaceKey" to call.argument("workspaceKey"))
            }
            "seedTransferPrefix" -> controller.runDeviceCommand(call, result) {
                if (controller.pendingTasks.isNotEmpty()) {
                    throw IllegalStateException("transfer_in_flight")
                }
                // The id must equal activeId and the device must be ready. A null id only
                // passes if activeId is also null.
                if (call.argument<Any>("id") != controller.activeId || !controller.getOrCreateDeviceClient().isConnected) {
                    throw IllegalArgumentException("device_identity_changed")
                }
                // An accepted recording status counts as the device being busy.
                val parsedRecord = RecordResponseParser.parseRecordStatus(controller.getOrCreateDeviceClient().recordingStatus())
                if (parsedRecord.accepted) throw IllegalStateException("device_action_in_flight")
                @Suppress("UNCHECKED_CAST")
                val fileMap = call.argument<Map<String, Any?>>("file") ?: throw IllegalArgumentException("transfer_identity_required")
                val selected = with(controller) { fileMap.parseFileEntry() }
                val sourceOperationId = call.argument<String>("sourceOperationId").orEmpty()
                // A missing value becomes "" through orEmpty and fails the {1,80} length. "op-42"
                // passes; "op_42" fails on the underscore.
                if (!Regex("[a-zA-Z0-9-]{1,80}").matches(sourceOperationId)) {
                    throw IllegalArgumentException("transfer_identity_changed")
                }
                // The card is listed again and the selection must match exactly one file by name,
                // size and duration; zero matches or duplicates both refuse.
                val currentSelection = controller.getOrCreateDeviceClient().listFiles().filter {
                    it.name == selected.name && it.sizeBytes == selected.sizeBytes && it.durationSeconds == selected.durationSeconds
                }
                if (currentSelection.size != 1) throw IllegalArgumentException("card_selection_changed")
                val bytesValue = call.argument<Any>("bytes")
                // Flutter's standard codec delivers a Dart int as Int or Long depending on its
                // size, so both are accepted; null, doubles and strings are refused.
                if (bytesValue !is Int && bytesValue !is Long) throw IllegalArgumentException("transfer_integrity_changed")
                // requireNotNull throws IllegalArgumentException when taskId or activeScopeId is
                // null. The offset that resumePartialTransfer returns is echoed back to Dart.
                val taskId = requireNotNull(call.argument<String>("taskId"))
                val offset = resumePartialTransfer(
                    controller.transferDirectory,
                    controller.transferWorkspace(call),
                    selected,
                    requireNotNull(controller.activeScopeId),
                    taskId,
                    (bytesValue as Number).toLong(),
                )
                mapOf("scopeId" to controller.activeScopeId, "taskId" to taskId, "workspaceKey" to call.argument<Any>("workspaceKey"), "fileName" to selected.name, "sourceOperationId" to sourceOperationId, "offset" to offset)
            }
            "downloadFiles" -> {
                @Suppress("UNCHECKED_CAST") val files = call.argument<List<Map<String, Any?>>>("files") ?: emptyList()
                val transportValue = call.argument<String>("transport")
                // Any other value, including null, becomes null. The refusal is deferred until
                // after stale entries are drained inside the command.
                val transport = when (transportValue) { "ble" -> TransferTransport.BLE; "wifi" -> TransferTransport.WIFI; else -> null }
                val taskId = call.argument<String>("taskId")
                // Unlike decode, an entry whose job is no longer active does not block here, but
                // reusing a registered taskId does.
                if (taskId.isNullOrBlank() || controller.pendingTasks.values.any { it.job.isActive } || controller.pendingTasks.containsKey(taskId)) {
                    result.error("transfer_in_flight", "Transfer identity required and only one transfer may run", null); return
                }
                // Catches failures from checkScopeActive, transferWorkspace, the TransferJob
                // constructor or a synchronous throw from runDeviceCommand, and reports them all
                // as transfer_identity_changed.
                try {
                    controller.checkScopeActive(call.argument("scopeId"))
                    // Built outside the command so the same object can be stored in ActiveTransfer
                    // and compared by identity in the finally block. restartIncompleteFiles is on
                    // only when the argument is Boolean true; null or the string "true" leave it
                    // off.
                    val transferTask = TransferJob(
                        controller.getOrCreateDeviceClient().transferSession,
                        controller.transferWorkspace(call),
                        call.argument<Any>("restartIncompleteFiles") == true,
                        call.argument("scopeId"),
                        taskId,
                    )
                    val job = controller.runDeviceCommand(call, result) {
                        try {
                            // Earlier transfers must be idle; wait for their jobs to wind down before dropping them.
                            controller.pendingTasks.entries.toList().forEach { (key, active) ->
                                if (active.transfer === transferTask) return@forEach
                                // Another job still running aborts the download; an ended job
                                // whose TransferJob has not finished is awaited instead.
                                if (active.job.isActive) throw IllegalStateException("transfer_in_flight")
                                val running = active.transfer
                                if (running != null && !running.isFinished()) {
                                    try {
                                        running.awaitDone()
                                    } catch (error: Exception) {
                                        throw IllegalStateException("transfer_cleanup_pending")
                                    }
                                    // If awaitDone returns but the transfer still is not finished,
                                    // the entry is kept and the download is refused.
                                    if (!running.isFinished()) throw IllegalStateException("transfer_cleanup_pending")
                                }
                                controller.pendingTasks.remove(key, active)
                            }
                            // Argument checks come after the drain, so stale entries are dropped
                            // even when this call is then refused.
                            if (transport == null) throw IllegalArgumentException("传输通道必须是 ble 或 wifi")
                            if (files.isEmpty()) throw IllegalArgumentException("请选择录音文件")
                            if (call.argument<Any>("id") != controller.activeId || !controller.getOrCreateDeviceClient().isConnected) {
                                throw IllegalArgumentException("device_identity_changed")
                            }
                            // A non-null recordingFileName, a paused report in lastEvidence or an
                            // accepted device status each block the download.
                            if (controller.recordingFileName != null) {
                                throw IllegalStateException("device_action_in_flight")
                            }
                            val evidence = controller.lastEvidence
                            val recording = evidence?.report
                            if (evidence != null && recording != null && recording.paused) {
                                throw IllegalStateException("device_action_in_flight")
                            }
                            if (RecordResponseParser.parseRecordStatus(controller.getOrCreateDeviceClient().recordingStatus()).accepted) {
                                throw IllegalStateException("device_action_in_flight")
                            }
                            val entries = files.map { with(controller) { it.parseFileEntry() } }
                            controller.downloadFiles(entries, transport, call, transferTask)
                        } finally {
                            // computeIfPresent returning null removes the key, and only while it
                            // still holds this TransferJob. If this runs before the entry is
                            // registered below, nothing is found and the completion handler does
                            // the removal instead. An unfinished TransferJob keeps its entry, so
                            // cleanup calls answer transfer_cleanup_pending.
                            if (transferTask.isFinished()) {
                                controller.pendingTasks.computeIfPresent(taskId) { _, value ->
                                    if (value.transfer === transferTask) null else value
                                }
                            }
                        }
                    }
                    val active = DeviceController.ActiveTransfer(
                        call.argument("scopeId"),
                        call.argument("id"),
                        job,
                        transferTask,
                    )
                    controller.pendingTasks[taskId] = active
                    // Runs at once if the job is already complete. An entry whose TransferJob is
                    // unfinished stays registered after the job ends; a later download or
                    // deleteFile drains it.
                    job.invokeOnCompletion {
                        if (transferTask.isFinished()) {
                            controller.pendingTasks.remove(taskId, active)
                        }
                    }
                } catch (error: Exception) { result.error("transfer_identity_changed", "Transfer identity or workspace is invalid", null) }
            }
            "switchTransferTransport" -> try {
                val scopeId = call.argument<String>("scopeId")
                controller.checkScopeActive(scopeId)
                val taskId = call.argument<String>("taskId") ?: throw IllegalStateException("transfer_identity_required")
                val pending = controller.pendingTasks[taskId] ?: throw IllegalStateException("transfer_not_active")
                // Scope and device id must both equal the values recorded when the transfer was
                // registered.
                if (pending.scopeId != scopeId || pending.id != call.argument<Any>("id")) {
                    throw IllegalArgumentException("transfer_identity_changed")
                }
                // Only a switch to "wifi" is accepted; any other target, including null, is
                // refused.
                if (call.argument<Any>("target") != "wifi") {
                    throw IllegalArgumentException("transfer_switch_unavailable")
                }
                // Same Int/Long codec rule as the byte count; a Double or null is refused, and
                // negative values are refused just below.
                val revision = when (val value = call.argument<Any>("expectedTransportRevision")) {
                    is Int -> value.toLong()
                    is Long -> value
                    else -> throw IllegalArgumentException("transfer_revision_changed")
                }
                if (revision < 0) throw IllegalArgumentException("transfer_revision_changed")
                val job = pending.transfer ?: throw IllegalStateException("transfer_not_active")
                // switchTransport receives the caller's expected revision, and its return value is
                // echoed back as transportRevision.
                val transportRevision = job.switchTransport(revision)
                result.success(mapOf(
                    "scopeId" to scopeId,
                    "id" to pending.id,
                    "taskId" to taskId,
                    "accepted" to true,
                    "transportRevision" to transportRevision,
                ))
            } catch (error: Exception) {
                // Messages that start with "transfer_" become the error code; anything else falls
                // back. For example "transfer_not_active" passes through, while an exception with
                // no message reports transfer_identity_changed.
                result.error(error.message?.takeIf { it.startsWith("transfer_") } ?: "transfer_identity_changed", "Transfer switch refused", null)
            }
            "cancelTransfer" -> {
                try {
                    val scopeId = call.argument<String>("scopeId")
                    controller.checkScopeActive(scopeId)
                    val taskId = call.argument<String>("taskId") ?: throw IllegalStateException("transfer_identity_required")
                    // An unknown taskId is not an error: nothing is cancelled and the reply still
                    // reports tasksDrained true.
                    val pending = controller.pendingTasks[taskId]
                    if (pending != null && (pending.scopeId != scopeId || pending.id != call.argument<Any>("id"))) {
                        throw IllegalArgumentException("transfer_identity_changed")
                    }
                    pending?.job?.cancel()
                    // The reply waits in a coroutine until the job has ended and its TransferJob
                    // has finished, so Dart learns that cleanup is safe. If awaitDone throws, the
                    // entry stays registered and transfer_cleanup_pending is sent.
                    controller.scope.launch {
                        try {
                            pending?.job?.join()
                            if (pending?.transfer != null && !pending.transfer.isFinished()) pending.transfer.awaitDone()
                            if (pending != null) controller.pendingTasks.remove(taskId, pending)
                            result.success(mapOf("scopeId" to scopeId, "id" to call.argument<Any>("id"), "taskId" to taskId, "tasksDrained" to true))
                        } catch (error: Exception) { result.error("transfer_cleanup_pending", "Transfer cleanup is pending", null) }
                    }
                } catch (error: Exception) { result.error("transfer_identity_changed", error.message, null) }
            }
            "deleteFile" -> controller.runDeviceCommand(call, result) {
                val fileName = call.argument<String>("fileName") ?: throw IllegalArgumentException("file_name_required")
                // checkFileName runs before any device state is read.
                checkFileName(fileName)
                val evidenceId = call.argument<String>("id")
                // && binds tighter than ||. The id is optional but must match when given,
                // activeId must be non-null, and the device must be ready.
                if (evidenceId != null && evidenceId != controller.activeId || controller.activeId == null || !controller.getOrCreateDeviceClient().isConnected) {
                    throw IllegalArgumentException("device_identity_changed")
                }
                controller.checkScopeActive(call.argument<String>("scopeId"))
                if (controller.retiring) throw IllegalStateException("device_retirement_pending")
                // Drop finished transfers; any that stay block the delete below.
                controller.pendingTasks.entries.toList().forEach { (key, active) ->
                    if (active.job.isActive) return@forEach
                    val running = active.transfer
                    if (running != null && !running.isFinished()) {
                        // runCatching swallows awaitDone failures. A transfer still unfinished
                        // keeps its entry, and that entry then blocks the delete.
                        runCatching { running.awaitDone() }
                    }
                    if (running != null && !running.isFinished()) return@forEach
                    controller.pendingTasks.remove(key, active)
                }
                // A non-null pendingClosure or recordingFileName blocks as well.
                if (controller.pendingTasks.isNotEmpty() || controller.pendingClosure != null || controller.recordingFileName != null) {
                    throw IllegalStateException("device_action_in_flight")
                }
                val evidence = controller.lastEvidence
                val recording = evidence?.report
                if (evidence != null && recording != null && recording.paused) {
                    throw IllegalStateException("device_action_in_flight")
                }
                // The recordingRevision value is taken as a snapshot so that any change during the
                // checks below can be detected.
                val revisionBefore = controller.recordingRevision.get()
                val currentStatus = RecordResponseParser.parseRecordStatus(controller.getOrCreateDeviceClient().recordingStatus())
                // It receives the first idle flag, the 5_000 value, the revision snapshot, a
                // revision reader, the monotonic elapsedRealtime clock (unaffected by wall-clock
                // changes) and a status poller; a null result counts as not idle.
                val idleAt = RecordResponseParser.awaitIdleConfirmation(
                    currentStatus.idle,
                    5_000,
                    revisionBefore,
                    { controller.recordingRevision.get() },
                    { SystemClock.elapsedRealtime() },
                ) { RecordResponseParser.parseRecordStatus(controller.getOrCreateDeviceClient().recordingStatus()).idle }
                // A first status that was accepted refuses the delete even if later polls reached
                // idle.
                if (currentStatus.accepted || idleAt == null) throw IllegalStateException("device_action_in_flight")
                @Suppress("UNCHECKED_CAST")
                val expectedFile = call.argument<Map<String, Any?>>("expectedFile")
                // Optional. The name must occur exactly once on the card, and the size and
                // duration must match as Long values. A missing key gives null, which never equals
                // a Long, so it refuses. {sizeBytes: 1024, durationSeconds: 3} passes only against
                // a 1024-byte, 3-second file.
                if (expectedFile != null) {
                    val selected = controller.getOrCreateDeviceClient().listFiles()
                        .filter { it.name == fileName }
                        .singleOrNull()
                    val expectedSize = (expectedFile["sizeBytes"] as? Number)?.toLong()
                    val expectedDuration = (expectedFile["durationSeconds"] as? Number)?.toLong()
                    if (selected == null || expectedSize != selected.sizeBytes || expectedDuration != selected.durationSeconds.toLong()) {
                        throw IllegalStateException("card_selection_changed")
                    }
                }
                // Checked again because the listing above is device I/O, during which a recording
                // may have started or changed the revision.
                if (controller.recordingRevision.get() != revisionBefore || controller.recordingFileName != null) {
                    throw IllegalStateException("device_action_in_flight")
                }
                val finalEvidence = controller.lastEvidence
                val finalRecording = finalEvidence?.report
                if (finalEvidence != null && finalRecording != null && finalRecording.paused) {
                    throw IllegalStateException("device_action_in_flight")
                }
                // Declared as Number so that both Int and Long from the codec compare after
                // toLong.
                val expectedRecordingRevision = call.argument<Number>("expectedRecordingRevision")
                if (expectedRecordingRevision != null && controller.recordingRevision.get() != expectedRecordingRevision.toLong()) {
                    throw IllegalStateException("card_selection_changed")
                }
                // toList turns the device's deletion result into a list for the reply.
                controller.getOrCreateDeviceClient().deleteFile(fileName).toList()
            }
            "cleanupTransferWorkspace" -> controller.runDeviceCommand(call, result) {
                val taskId = call.argument<String>("taskId") ?: throw IllegalStateException("transfer_identity_required")
                val pending = controller.pendingTasks[taskId]
                // && binds tighter than ||: the job must be completed, not just inactive, so a job
                // that is still cancelling blocks, and so does an unfinished TransferJob. An
                // unknown taskId passes.
                if (pending != null && (!pending.job.isCompleted || pending.transfer != null && !pending.transfer.isFinished())) throw IllegalStateException("transfer_cleanup_pending")
                // A null id passes only while activeId is also null.
                if (call.argument<Any>("id") != controller.activeId) throw IllegalArgumentException("device_identity_changed")
                TransferCleanup.deleteWorkspace(controller.transferDirectory, controller.transferWorkspace(call))
                mapOf("scopeId" to call.argument<Any>("scopeId"), "id" to call.argument<Any>("id"), "taskId" to taskId, "workspaceKey" to call.argument<Any>("workspaceKey"), "cleaned" to true)
            }
            "cleanupTransferFile" -> controller.runDeviceCommand(call, result) {
                val taskId = call.argument<String>("taskId") ?: throw IllegalStateException("transfer_identity_required")
                val fileName = call.argument<String>("fileName") ?: throw IllegalStateException("file_name_required")
                val pending = controller.pendingTasks[taskId]
                // Same gates as the workspace cleanup, but only the artifacts of one file are
                // deleted, and the reply carries no scopeId or id.
                if (pending != null && (!pending.job.isCompleted || pending.transfer != null && !pending.transfer.isFinished())) throw IllegalStateException("transfer_cleanup_pending")
                if (call.argument<Any>("id") != controller.activeId) throw IllegalArgumentException("device_identity_changed")
                TransferCleanup.deleteFileArtifacts(controller.transferDirectory, controller.transferWorkspace(call), fileName)
                mapOf("taskId" to taskId, "fileName" to fileName, "cleaned" to true)
            }
            "cleanupOwnerTransferWorkspaces" -> {
                // compareAndSet lets only one cleanup coroutine run; a second call gets
                // transfer_cleanup_pending. The flag is cleared in invokeOnCompletion, so it
                // resets on success, failure or cancellation. The result is handed to the block
                // rather than answered here.
                if (controller.workspaceCleanupRunning.compareAndSet(false, true)) {
                    controller.scope.launch(block = CleanupWorkspacesCall(call, controller, result))
                        .invokeOnCompletion { controller.workspaceCleanupRunning.set(false) }
                } else {
                    result.error("transfer_cleanup_pending", "Transfer workspace cleanup is pending", null)
                }
            }
            "deleteAllFiles" -> controller.runDeviceCommand(call, result) { controller.getOrCreateDeviceClient().deleteAllFiles().toList() }
        }
    }

}
