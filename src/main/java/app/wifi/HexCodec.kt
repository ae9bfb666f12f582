/*
 * Converts bytes to and from uppercase two-digit hex text held as ASCII bytes, with one pair per
 * byte and single spaces between pairs. Output from toHex reads back through fromHex to the same
 * bytes.
 */
package app.wifi

/**
 * 十六进制编解码工具类
 *
 * 负责在原始字节数据和人类可读的十六进制格式之间进行转换。
 */
internal object HexCodec {
    /**
     * 将字节数组转换为十六进制字符数组（带空格分隔）
     *
     * @param bytes 要转换的字节数组
     * @return 十六进制字符数组，格式为 "XX XX XX"
     */
    fun toHex(bytes: ByteArray): ByteArray {
        if (bytes.isEmpty()) return ByteArray(0)

        val result = mutableListOf<Byte>()
        bytes.forEachIndexed { index, byte ->
            if (index > 0) {
                result.add(' '.code.toByte()) // 字节之间用空格分隔
            }
            // %02X prints a Byte as unsigned, so -1 gives "FF" and 10 gives "0A". The bytes [10,
            // -1] become the five characters "0A FF".
            val hexString = String.format("%02X", byte) // 格式化为两位大写十六进制
            result.add(hexString[0].code.toByte())
            result.add(hexString[1].code.toByte())
        }
        return result.toByteArray()
    }

    /**
     * 将十六进制字符数组还原为字节数组
     *
     * 支持带空格分隔的格式 "XX XX XX"
     *
     * @param hex 十六进制字符数组
     * @return 还原后的字节数组
     */
    fun fromHex(hex: ByteArray): ByteArray {
        if (hex.isEmpty()) return ByteArray(0)

        val result = mutableListOf<Byte>()
        var index = 0
        while (index < hex.size) {
            // 跳过空格
            if (hex[index].toInt() == ' '.code) {
                index++
                continue
            }

            // 读取两个十六进制字符
            if (index + 1 >= hex.size) break
            // If one character is left after the last full pair, it is dropped. A pair that is not
            // hex makes toInt(16) throw NumberFormatException. "FF" parses to 255, and toByte
            // wraps it to -1.
            val hexStr = "${hex[index].toInt().toChar()}${hex[index + 1].toInt().toChar()}"
            val byte = hexStr.toInt(16).toByte()
            result.add(byte)
            index += 2
        }
        return result.toByteArray()
    }
}
