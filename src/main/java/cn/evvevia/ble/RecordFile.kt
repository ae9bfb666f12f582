package cn.evvevia.ble

/**
 * 录音文件信息
 */
data class RecordFile(
    val index: Int,
    val name: String,
    val duration: Int,
    val size: Long = 0
)
