/*
 * Holds a parsed BLE command reply; equality and hashing compare array content, so two responses
 * with the same bytes in separate arrays are equal and hash alike.
 */
package cn.evvevia.ble

/**
 * BLE 指令响应
 */
data class BleCommandResponse(
    val commandCode: Byte,
    val success: Boolean,
    val data: ByteArray,
    val rawData: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null or a different runtime class fails here, so the cast on the next line cannot
        // throw.
        if (javaClass != other?.javaClass) return false
        other as BleCommandResponse
        return commandCode == other.commandCode &&
               success == other.success &&
               data.contentEquals(other.data) &&
               rawData.contentEquals(other.rawData)
    }

    override fun hashCode(): Int {
        var result = commandCode.toInt()
        result = 31 * result + success.hashCode()
        result = 31 * result + data.contentHashCode()
        result = 31 * result + rawData.contentHashCode()
        return result
    }
}
