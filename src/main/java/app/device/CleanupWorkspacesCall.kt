/*
 * Runs the workspace cleanup on the controller's IO dispatcher and replies once, with success or
 * an error. An exception whose message is one of the controller's known codes is sent as that
 * code; any other failure, including one with no message, becomes transfer_cleanup_pending.
 */
package app.device

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * cleanupOwnerTransferWorkspaces: deletes the whole workspaces named by workspaceKeys (64 hex
 * each) and replies once, with the codes WorkspaceCleanup and TransferCleanup raise.
 */
internal class CleanupWorkspacesCall(
    private val call: MethodCall,
    private val controller: DeviceController,
    private val result: MethodChannel.Result,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A missing workspaceKeys argument becomes an empty list, which is both cleaned and
            // echoed in the reply.
            val keys = call.argument<List<String>>("workspaceKeys") ?: emptyList()
            withContext(controller.ioDispatcher) { WorkspaceCleanup(controller, keys)(this) }
            result.success(mapOf("workspaceKeys" to keys, "cleaned" to true))
        } catch (error: Exception) {
            val code = error.message?.takeIf { it in controller.knownErrorCodes } ?: "transfer_cleanup_pending"
            result.error(code, "Transfer workspace cleanup failed", null)
        }
    }
}
