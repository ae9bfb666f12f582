/*
 * Asks each handler in list order: resolve returns the first non-null device info, while
 * resolveForDevice collects every handler's vendor record, keeps the first record's vendor and
 * merges all their fields.
 */
package app.device

/**
 * 责任链协调器，负责按顺序执行厂商识别环节。
 */
class LinkChain(
  private val links: List<LinkHandler> = listOf(DeviceInfoMapper()),
) {
  fun resolve(raw: Map<String, Any?>): RecorderDeviceInfo? {
    for (link in links) {
      val info = link.parseDeviceInfo(raw)
      if (info != null) {
        return info
      }
    }
    return null
  }

  fun resolveForDevice(device: AilyScannedDevice): RecorderVendorMatch? {
    val matches = links.mapNotNull { it.buildVendorRecord(device) }
    if (matches.isEmpty()) {
      return null
    }
    val primary = matches.first()
    // On a duplicate key the later handler's value wins, because map plus replaces existing
    // entries.
    val mergedFields = matches.fold(emptyMap<String, String>()) { acc, match ->
      acc + match.fields
    }
    return RecorderVendorMatch(primary.vendor, mergedFields)
  }
}
