/*
 * Checks the generated wire messages: full objects come back equal after encode and
 * ADAPTER.decode, enum constants encode to the numbers the Dart side uses, and an enum number this
 * side lacks still encodes back to the same bytes.
 */
package flutter.mcu.proto

import okio.ByteString
import okio.ByteString.Companion.decodeHex
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertEquals
import org.junit.Test

class ProtoMessagesTest {
  @Test
  fun nestedMessagesAndEnumsRoundTrip() {
    // 1 shl 40 is 1,099,511,627,776, beyond Int range, so the round trip covers a value that needs
    // more than 32 bits.
    val config = ProtoConfiguration(
      estimatedSwapTimeMs = 20_000, eraseAppSettings = true, pipelineDepth = 3,
      byteAlignment = ProtoConfiguration.ByteAlignment.EIGHT_BYTE, reassemblyBufferSize = 1L shl 40,
      firmwareUpgradeMode = ProtoConfiguration.FirmwareUpgradeMode.CONFIRM_ONLY,
    )
    val images = listOf(
      ProtoImage(image = 0, slot = 0, hash = ByteString.EMPTY, data_ = "one".encodeUtf8()),
      ProtoImage(image = 1, data_ = "two".encodeUtf8()),
    )
    val update = ProtoUpdateWithImageCallArguments("00:11:22:33:44:55", images, config, ByteString.EMPTY)
    assertEquals(update, ProtoUpdateWithImageCallArguments.ADAPTER.decode(update.encode()))

    val change = ProtoUpdateStateChanges(
      ProtoUpdateStateChanges.FirmwareUpgradeState.UPLOAD, ProtoUpdateStateChanges.FirmwareUpgradeState.NONE, true,
    )
    val state = ProtoUpdateStateChangesStreamArg("a", true, ProtoError("e"), change)
    assertEquals(state, ProtoUpdateStateChangesStreamArg.ADAPTER.decode(state.encode()))
  }

  @Test
  fun enumsCarryTheDartSidesNumbers() {
    // Old state CONFIRM 5, new state SUCCESS 6; mode TEST_AND_CONFIRM 2; log category DFU 9.
    val change = ProtoUpdateStateChanges(ProtoUpdateStateChanges.FirmwareUpgradeState.CONFIRM, ProtoUpdateStateChanges.FirmwareUpgradeState.SUCCESS)
    // 0x08 is field 1 as a varint (1 << 3 | 0), followed by 5; 0x10 is field 2 (2 << 3 | 0),
    // followed by 6.
    assertEquals("08051006", change.encodeByteString().hex())
    // 0x30 is field 6 as a varint (6 << 3 = 48), followed by 2; fields left at their defaults
    // write nothing.
    assertEquals("3002", ProtoConfiguration(firmwareUpgradeMode = ProtoConfiguration.FirmwareUpgradeMode.TEST_AND_CONFIRM).encodeByteString().hex())
    assertEquals("1009", LogEntry(category = LogEntry.Category.DFU).encodeByteString().hex())
  }

  @Test
  fun unknownEnumNumbersSurviveARoundTrip() {
    // LogEntry: message "m", level 3 (APPLICATION), then category 12, which this side lacks.
    val bytes = "0a016d1803100c".decodeHex()
    val entry = LogEntry.ADAPTER.decode(bytes)
    assertEquals(LogEntry.Level.APPLICATION, entry.level)
    // Equal bytes show that category 12, which has no constant here, was kept through decode and
    // written back.
    assertEquals(bytes, entry.encodeByteString())
  }
}
