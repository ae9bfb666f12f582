/*
 * Outcome of a firmware update: success, completed targets, and an optional failed target and
 * error code.
 */
package app.device

data class RecorderFirmwareResult(val success: Boolean, val completedTargets: List<String>, val failedTarget: String?, val errorCode: String?)
