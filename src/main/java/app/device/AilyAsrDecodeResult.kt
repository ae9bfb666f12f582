/*
 * Immutable summary of a finished audio decode and its output file.
 */
package app.device

data class AilyAsrDecodeResult(
    val path: String?,
    val pcmBytes: Long,
    val frames: Int,
    val sourceBytes: Long,
    val decodedSeconds: Int,
)
