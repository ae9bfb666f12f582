/*
 * Decodes raw BLE response frames into device info, battery level and disk usage. Each parser
 * first checks the minimum length and that byte 0 echoes the expected command, and returns null
 * otherwise. Bytes are read unsigned. Text fields go through toDisplayString, which rejects any
 * byte that is neither NUL nor printable ASCII.
 */
package app.device

import cn.evvevia.ble.BleConstants

internal object AilyDeviceResponseParser {
  fun parseDeviceInfo(response: ByteArray): AilyDeviceInfo? {
    // Needs the command byte, seven status bytes and nine firmware bytes at 8..16; the rest is
    // disk text, and when there is none, disk is null.
    if (response.size < 17) return null
    if (response[0] != BleConstants.CMD_GET_DEVICE_INFO) return null
    val recordingCode = response[3].readUnsignedInt()
    return AilyDeviceInfo(
      wifiEnabled = response[1].toBooleanFlag(),
      usbEnabled = response[2].toBooleanFlag(),
      recording = recordingCode != 0,
      batteryPercent = response[4].readUnsignedInt().takeIf { it in 0..100 },
      chargingState = when (response[5].readUnsignedInt()) {
        0 -> "notCharging"
        1 -> "charging"
        3 -> "full"
        else -> null
      },
      micGain = "0x%02X 0x%02X".format(response[6].readUnsignedInt(), response[7].readUnsignedInt()),
      firmwareVersion = response.copyOfRange(8, 17).toDisplayString(),
      disk = response.copyOfRange(17, response.size).toDisplayString(),
      recordingCode = recordingCode,
    )
  }

  fun parseBattery(response: ByteArray): Int? {
    if (response.size < 2 || response[0] != BleConstants.CMD_QUERY_BATTERY) return null
    val value = response[1].readUnsignedInt()
    return value.takeIf { it in 0..100 }
  }

  fun parseDiskUsage(response: ByteArray): AilyDiskUsage? {
    if (response.size < 4 || response[0] != BleConstants.CMD_GET_DISK_USAGE) return null
    val disk = response.copyOfRange(3, response.size).toDisplayString(allowEmpty = true) ?: return null
    // Example: "1024 / 4096" is valid, with used 1024 and total 4096. "5000/4096" matches but is
    // invalid, so capacityValid is false and both kilobyte values are null. Text that does not
    // match leaves capacityValid null.
    val match = Regex("""^(\d+)\s*/\s*(\d+)$""").matchEntire(disk)
    val used = match?.groupValues?.get(1)?.toLongOrNull()
    val total = match?.groupValues?.get(2)?.toLongOrNull()
    val valid = used != null && total != null && total > 0 && used <= total
    return AilyDiskUsage(
      fileCount = response[2].readUnsignedInt(),
      rawUsage = disk,
      usedKilobytes = if (valid) used else null,
      totalKilobytes = if (valid) total else null,
      capacityValid = if (match == null) null else valid,
    )
  }

  /**
   * Masks sign extension, so 0xFF reads as 255, not -1.
   */
  private fun Byte.readUnsignedInt(): Int = toInt() and 0xff

  private fun Byte.toBooleanFlag(): Boolean? = when (readUnsignedInt()) {
    0 -> false
    1 -> true
    else -> null
  }

  // Printable ASCII only (NUL padding allowed); empty results are rejected unless allowEmpty is set.
  private fun ByteArray.toDisplayString(allowEmpty: Boolean = false): String? {
    if (any { byte -> byte.readUnsignedInt() != 0 && byte.readUnsignedInt() !in 0x20..0x7e }) return null
    // Only trailing NULs and surrounding whitespace are removed; leading or interior NULs remain
    // and fail the final check.
    val value = String(this, Charsets.US_ASCII).trimEnd('\u0000').trim()
    return value.takeIf { text -> (allowEmpty || text.isNotEmpty()) && text.all { ch -> ch.code in 0x20..0x7e } }
  }
}
