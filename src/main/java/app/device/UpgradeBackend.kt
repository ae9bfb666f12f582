package app.device

import events.EventFlow

/**
 * Suspending members return Any?, so callers cannot rely on a typed result from this interface.
 */
interface UpgradeBackend : DeviceRecorder {
    fun getConfig(): RecorderSessionProvider
    fun observeState(): EventFlow
    val transferredBytes: Long
    suspend fun writeCommandCode(code: Byte): Any?
    suspend fun abort(): Any?
    suspend fun pauseTransfer(): Any?
    suspend fun resumeTransfer(): Any?
    suspend fun queryState(): Any?
    suspend fun transferChunks(chunks: Map<String, Any?>, startOffset: Int, onSent: (Int) -> Unit): Any?
    suspend fun finishTransfer(): Any?
    fun observeStatus(): EventFlow
    suspend fun refreshSession(): Any?
    fun readKeyBytes(): ByteArray?
    suspend fun submitCommand(command: String): Any?
    suspend fun bindDevice(clientName: String): Any?
    suspend fun fetchManifest(): Any?
    suspend fun startUpgrade(): Any?
    suspend fun prepareUpgrade(): Any?
    suspend fun checkConditions(): Any?
    suspend fun downloadPackage(): Any?
    suspend fun verifyPackage(): Any?
    suspend fun triggerUpgrade(): Any?
    fun observeProgress(): EventFlow
    fun cancel()

    /** Maps a failure to the error code reported to callers, or null when it carries none. */
    fun errorCode(failure: Throwable): String? = when (failure) {
        is BleProtocolException -> failure.code
        is SecurityException -> "permission_denied"
        is IllegalStateException -> failure.message?.takeIf {
            // Only this exact message is passed through. Any other IllegalStateException,
            // including one with a null message, maps to null.
            it == "device_binding_rejected"
        }
        else -> null
    }
}
