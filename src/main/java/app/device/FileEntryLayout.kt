package app.device

/** One file-list entry layout: an index byte, a u32 size field, and trailing bytes to skip. */
data class FileEntryLayout(val hasIndex: Boolean, val hasSize: Boolean, val extraBytes: Int)
