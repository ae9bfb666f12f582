package com.daltabex.wifitransfer.model

import app.wifi.HexCodec

/**
 * BLE WiFi 控制命令协议
 * 格式: [CMD] 或 [CMD, LEN, DATA...]
 */
data class WifiCommand(
    /**
     * 命令码
     */
    val commandCode: Byte,
    /**
     * 可选的负载数据
     */
    val payload: ByteArray? = null,
    /**
     * 是否包含长度字节
     */
    val includePayloadLength: Boolean = true
) {
    companion object {
        /** WiFi 控制命令码 */
        const val CMD_WIFI_CONTROL: Byte = 0xF3.toByte() // 0xF3 (-13)
        /** 0x00 = OFF */
        const val WIFI_DISABLE: Byte = 0x00.toByte()
        /** 传输完成标识 0x34 (52) */
        const val CMD_FILE_END_PRIMARY: Byte = 0x34.toByte() // 0x34 (52)
        const val CMD_FILE_END_ALT: Byte = 0x34.toByte() // 0x34 (52) - 同 Primary
        /** 删除命令 */
        const val CMD_DELETE_FILE: Byte = 0x05.toByte()
        /** 请求文件命令 */
        const val CMD_REQUEST_FILE: Byte = 0x04.toByte()
        /** 设置传输模式命令 */
        const val CMD_SET_UPLOAD_MODE: Byte = 0x0A.toByte()
        /** 传输模式：总是打开 WiFi (0x01) */
        const val UPLOAD_MODE_WIFI: Byte = 0x01.toByte()

        /**
         * 创建关闭 WiFi 命令
         * cmd: 0xF3, data: [0x00]
         */
        fun closeWifi(): WifiCommand {
            // The frame is [0xF3, 0x00], with no length byte.
            return WifiCommand(CMD_WIFI_CONTROL, byteArrayOf(WIFI_DISABLE), includePayloadLength = false)
        }

        /**
         * 创建请求文件命令
         * cmd: 0x04, data: 长度字节 + filename bytes (保持文件名大小写)
         */
        fun requestFile(fileName: String): WifiCommand {
            // The length counts UTF-8 bytes, not characters, so non-ASCII names take more than one
            // byte each.
            return WifiCommand(CMD_REQUEST_FILE, fileName.toByteArray(Charsets.UTF_8))
        }

        /**
         * 创建删除文件命令
         * cmd: 0x05, data: 长度字节 + filename bytes
         */
        fun deleteFile(fileName: String): WifiCommand {
            return WifiCommand(CMD_DELETE_FILE, fileName.toByteArray(Charsets.UTF_8))
        }
        
        /**
         * 设置传输模式：总是打开 WiFi
         */
        fun switchToWifiMode(): WifiCommand {
            return WifiCommand(CMD_SET_UPLOAD_MODE, byteArrayOf(UPLOAD_MODE_WIFI), includePayloadLength = false)
        }
    }

    /**
     * 转换为字节数组（用于 BLE 传输）
     * 格式: [CMD] 或 [CMD, LEN, DATA...]
     */
    fun toBytes(): ByteArray {
        return when {
            // A null payload sends the bare command; an empty array with a length byte still sends
            // [CMD, 0x00].
            payload == null -> byteArrayOf(commandCode)
            // The length byte is the payload size cut to one byte, so sizes above 255 wrap and
            // sizes above 127 read as negative when signed. Example: requestFile("a.txt") gives
            // [0x04, 0x05, 'a', '.', 't', 'x', 't'].
            includePayloadLength -> byteArrayOf(commandCode, payload.size.toByte()) + payload
            else -> byteArrayOf(commandCode) + payload
        }
    }

    /**
     * 转换为 WiFi 传输所需的帧格式。
     */
    fun toWifiFormat(): ByteArray = HexCodec.toHex(toBytes())

    /**
     * ByteArray compares by reference in the generated data-class equals, so payloads are compared
     * by content here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as WifiCommand

        if (commandCode != other.commandCode) return false
        if (includePayloadLength != other.includePayloadLength) return false
        if (payload != null) {
            if (other.payload == null) return false
            if (!payload.contentEquals(other.payload)) return false
        } else if (other.payload != null) return false

        return true
    }

    /**
     * Kept consistent with equals by hashing the payload contents.
     */
    override fun hashCode(): Int {
        var result = commandCode.toInt()
        result = 31 * result + (payload?.contentHashCode() ?: 0)
        result = 31 * result + includePayloadLength.hashCode()
        return result
    }
}
