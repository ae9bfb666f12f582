/*
 * Disk report; the kilobyte figures are set only when the usage text parses consistently.
 */
package app.device

data class AilyDiskUsage(
  val fileCount: Int,
  val rawUsage: String,
  val usedKilobytes: Long?,
  val totalKilobytes: Long?,
  val capacityValid: Boolean?,
)
