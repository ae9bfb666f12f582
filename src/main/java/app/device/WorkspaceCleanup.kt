package app.device

import kotlinx.coroutines.CoroutineScope

internal class WorkspaceCleanup(
    private val controller: DeviceController,
    private val files: List<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // && binds tighter than ||. A pending retirement only blocks when no waveform is
        // scheduled, and a busy recorder only counts once it has been built.
        if ((controller.retiring && !controller.waveformScheduled) ||
            controller.pendingTasks.isNotEmpty() ||
            controller.pendingClosure != null ||
            controller.liveRecorderLazy.isInitialized() &&
            controller.liveRecorder.isBusy()
        ) {
            throw IllegalStateException("transfer_cleanup_pending")
        }
        // This is reached only when nothing is registered and no transfer is active.
        TransferCleanup.deleteTransfers(controller.transferDirectory, files)
    }
}
