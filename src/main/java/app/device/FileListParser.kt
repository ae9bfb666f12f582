/*
 * Parses the device's file-list replies, where byte 0 is the command, byte 1 the entry count and
 * the entries follow; it also holds the retry timeouts, the upload and acknowledgement checks, and
 * the paging loop that builds the full list. Both list parsers check the header and then pass the
 * payload to parseFileList with their own ordered layouts. That function fits the payload to each
 * layout in turn. collectFileEntries takes the loaders as parameters, so it can sit on top of
 * either parser.
 */
package app.device

import cn.evvevia.ble.BleConstants
import kotlin.coroutines.cancellation.CancellationException

fun parseMainFileList(data: ByteArray): List<AilyFileEntry> {
    // Any payload shorter than two bytes or with the wrong command byte throws
    // IllegalArgumentException before parsing.
    require(data.size >= 2 && data.readUByte(0) == BleConstants.CMD_GET_FILE_LIST.toInt()) { "aily_file_list_invalid" }
    return parseFileList(data, mainFormats)
}

fun parseAltFileList(data: ByteArray): List<AilyFileEntry> {
    require(data.size >= 2 && data.readUByte(0) == BleConstants.CMD_GET_FILE_LIST_BY_PAGE.toInt()) { "aily_file_list_invalid" }
    return parseFileList(data, altFormats)
}

// Tries each known entry layout until one consumes the whole payload exactly.
private fun parseFileList(data: ByteArray, formats: List<FileEntryLayout>): List<AilyFileEntry> {
    val count = data.readUByte(1)
    // A zero count is only valid when the payload is exactly the two header bytes.
    if (count == 0) {
        require(data.size == 2) { "aily_file_list_invalid" }
        return emptyList()
    }
    // Layouts are tried in list order, and the first one that reads every entry and ends exactly
    // at data.size wins. When two layouts could both fit, their order decides which one is used.
    // For example, an entry with an index, a 3-byte name and a size takes 1+2+1+3+4 = 11 bytes, or
    // 13 bytes with extraBytes 2.
    for (format in formats) {
        val output = ArrayList<AilyFileEntry>(count)
        var offset = 2
        var completed = true
        run parse@{
            repeat(count) { fallbackIndex ->
                val index = if (format.hasIndex) {
                    if (offset >= data.size) { completed = false; return@parse }
                    data.readUByte(offset).also { offset++ }
                } else fallbackIndex
                if (offset + 2 > data.size) { completed = false; return@parse }
                // Duration is read big-endian, so the bytes 0x01 0x2C give 300.
                val duration = data.readUInt16(offset); offset += 2
                if (offset >= data.size) { completed = false; return@parse }
                val nameLength = data.readUByte(offset); offset++
                if (offset + nameLength > data.size) { completed = false; return@parse }
                val name = String(data, offset, nameLength, Charsets.UTF_8); offset += nameLength
                val sizeBytes = if (format.hasSize) {
                    if (offset + 4 > data.size) { completed = false; return@parse }
                    data.readUInt32(offset).also { offset += 4 }
                } else 0L
                if (offset + format.extraBytes > data.size) { completed = false; return@parse }
                offset += format.extraBytes
                output += AilyFileEntry(index, name, duration, sizeBytes)
            }
        }
        // A layout that runs out of bytes or leaves bytes unread is rejected, and the next one is
        // tried.
        if (completed && output.size == count && offset == data.size) return output
    }
    throw IllegalArgumentException("aily_file_list_invalid")
}

/**
 * Reads past the end return 0 instead of throwing, but the bounds checks above keep the parser's
 * reads in range.
 */
private fun ByteArray.readUByte(offset: Int) = getOrNull(offset)?.toUByte()?.toInt() ?: 0
private fun ByteArray.readUInt16(offset: Int): Int = (readUByte(offset) shl 8) or readUByte(offset + 1)
private fun ByteArray.readUInt32(offset: Int): Long = (readUByte(offset).toLong() shl 24) or
    (readUByte(offset + 1).toLong() shl 16) or (readUByte(offset + 2).toLong() shl 8) or readUByte(offset + 3).toLong()

/**
 * Attempts 1, 2 and 3 map to 2000, 4000 and 6000 ms. Zero, negative numbers and 4 or more give
 * null.
 */
fun timeoutForAttempt(attempt: Int): Long? = if (attempt in 1 until 4) attempt * 2000L else null

fun isResumeAck(raw: ByteArray) = raw.size >= 2 && raw[0] == BleConstants.CMD_UPLOAD_FILE && raw[1] == 0x02.toByte()
fun isPlainNack(raw: ByteArray) = raw.size >= 2 && raw[0] == BleConstants.CMD_UPLOAD_FILE && raw[1] == 0x00.toByte()
fun isPauseAck(raw: ByteArray) = raw.size >= 3 && raw[0] == BleConstants.CMD_FILE_BREAKPOINT && raw[1] == 0x00.toByte() && raw[2] == 0x01.toByte()

/**
 * In extended mode the breakpoint command is used and the status is in byte 2. Otherwise the
 * upload command is used and the status is in byte 1.
 */
fun isAccepted(response: ByteArray, extended: Boolean): Boolean =
    if (extended) {
        response.size >= 3 && response[0] == BleConstants.CMD_FILE_BREAKPOINT && response[1] == 0x01.toByte() && response[2] == 0x01.toByte()
    } else {
        response.size >= 2 && response[0] == BleConstants.CMD_UPLOAD_FILE && response[1] == 0x01.toByte()
    }

fun isRejected(response: ByteArray, extended: Boolean): Boolean =
    if (extended) {
        response.size >= 3 && response[0] == BleConstants.CMD_FILE_BREAKPOINT && response[1] == 0x01.toByte() && response[2] == 0x00.toByte()
    } else {
        response.size >= 2 && response[0] == BleConstants.CMD_UPLOAD_FILE && response[1] == 0x00.toByte()
    }

fun isCompletionAck(response: ByteArray) =
    response.size >= 2 && response[0] == BleConstants.CMD_SET_LANGUAGE && response[1] == 0x01.toByte()

/**
 * The leading byte is fixed, byte 1 must echo the command asked for, and byte 2 must be 0x01.
 */
fun isCommandAck(response: ByteArray, command: Byte) =
    response.size >= 3 && response[0] == 0x0A.toByte() && response[1] == command && response[2] == 0x01.toByte()

// Loads the initial list and, when it looks truncated, keeps requesting pages while they bring new names.
suspend fun collectFileEntries(
    loadInitial: suspend () -> List<AilyFileEntry>,
    loadPage: suspend (Int, Byte) -> List<AilyFileEntry>,
): List<AilyFileEntry> {
    val initial = loadInitial()
    if (initial.isEmpty()) return initial
    val entries = ArrayList<AilyFileEntry>(initial.size)
    val seen = HashSet<String>(initial.size)
    // Duplicate names keep only their first entry.
    for (entry in initial) if (seen.add(entry.name)) entries.add(entry)
    // An initial list with fewer than 10 entries is treated as complete, so no pages are
    // requested.
    if (initial.size < 10) return entries
    var firstPageRequest = true
    var page = 0
    // At most 200 page requests are made, which bounds the loop even if the device keeps
    // answering.
    while (page < 200) {
        val received = try {
            loadPage(page, 1.toByte())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failing page 0 is retried as page 1
            if (page == 0) {
                page = 1
                continue
            }
            return entries
        }
        // The filter adds names to seen as it runs, so fresh holds only names that have not
        // appeared before.
        val fresh = received.filter { seen.add(it.name) }
        if (fresh.isEmpty()) {
            // An empty page 0 moves on to page 1. Because continue skips the flag update, page 1
            // then still counts as the first page request.
            if (page == 0 && received.isEmpty()) {
                page = 1
                continue
            }
            // A page with only repeated names ends collection, unless it is the first request and
            // a full page of 10 or more. In that case the next page is tried.
            if (!firstPageRequest || received.size < 10) return entries
        } else {
            entries.addAll(fresh)
            // A short page with new names is taken as the last page.
            if (received.size < 10) return entries
        }
        page++
        firstPageRequest = false
    }
    return entries
}

/**
 * All main layouts carry an index byte. The alternative layouts carry none and rely on list
 * position.
 */
private val mainFormats = listOf(FileEntryLayout(true, true, 0), FileEntryLayout(true, true, 2),
    FileEntryLayout(true, false, 0))
private val altFormats = listOf(FileEntryLayout(false, true, 0), FileEntryLayout(false, true, 2))
