/*
 * Immutable outcome of a capture: PCM bytes kept, bytes received, chunks dropped, and an optional
 * stop-failure message.
 */
package app.device

data class CaptureResult(
    val pcmBytes: Long,
    val receivedBytes: Long,
    val droppedChunks: Int,
    val stopFailure: String?
) {
    override fun toString(): String {
        return "AilyCaptureResult(pcmBytes=$pcmBytes, receivedBytes=$receivedBytes, droppedChunks=$droppedChunks, stopFailure=$stopFailure)"
    }
}
