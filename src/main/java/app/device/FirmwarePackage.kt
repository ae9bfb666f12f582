/*
 * Describes a firmware file by path, size and checksums, with md5 optional.
 */
package app.device

data class RecorderFirmwarePackage(
    val path: String,
    val size: Long,
    val sha256: String,
    val md5: String?,
)
