/*
 * Immutable recording result with acceptance, optional duration and name, idle defaulting false.
 */
package app.device

data class AilyRecordingStatus(
    val accepted: Boolean,
    val durationSeconds: Int?,
    val fileName: String?,
    val idle: Boolean = false,
)
