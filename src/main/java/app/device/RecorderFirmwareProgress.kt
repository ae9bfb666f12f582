/*
 * Snapshot of firmware update progress: percent, stage, and an optional target and message.
 */
package app.device

data class RecorderFirmwareProgress(val percent: Int, val stage: String, val target: String?, val message: String?)
