/*
 * One file entry: index, name, duration in seconds and size in bytes.
 */
package app.device

data class AilyFileEntry(
  val index: Int,
  val name: String,
  val durationSeconds: Int,
  val sizeBytes: Long,
)
