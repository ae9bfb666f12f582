package app.device

object ManufacturerData {
    /**
     * Walks length-prefixed records; each record of type 0xFF with at least three bytes
     * contributes the little-endian 16-bit value that follows the type byte.
     */
    fun parseManufacturerIds(data: ByteArray?): Set<Int> {
        data ?: return emptySet()
        val ids = linkedSetOf<Int>()
        var index = 0
        while (index < data.size) {
            val length = data[index].toInt() and 0xFF
            // A zero length byte ends the walk, so any bytes after it are ignored.
            if (length == 0) break
            // A record running past the end of the data discards every value found so far, not
            // just the truncated one.
            if (index + length + 1 > data.size) return emptySet()
            // The length counts the type byte, and the check above keeps index + length in range,
            // so length >= 3 makes index + 3 readable. For example, 03 FF 34 12 adds 0x1234.
            if ((data[index + 1].toInt() and 0xFF) == 0xFF && length >= 3) {
                val low = data[index + 2].toInt() and 0xFF
                val high = data[index + 3].toInt() and 0xFF
                ids.add((high shl 8) or low)
            }
            index += length + 1
        }
        return ids
    }

    fun AilyScannedDevice.isSupported(): Boolean {
        // A device with no manufacturer group is never supported.
        val group = manufacturerGroup ?: return false
        return group.matchesManufacturers(manufacturerDataIds)
    }
}
