/*
 * Holds the firmware upgrade settings and, through the companion ADAPTER, sizes, encodes and
 * decodes its six fields and two nested enums with Wire. Encoding skips each field that equals its
 * default and appends unknownFields after the known fields. Decoding starts from those defaults
 * and keeps unrecognised tags and enum numbers as unknown fields. equals and the cached hashCode
 * include the unknown bytes. newBuilder throws, so instances come only from the constructor,
 * decode or redact.
 */
package flutter.mcu.proto

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import okio.ByteString

/**
 * How a firmware upgrade runs: the wait for the device's swap after its reset, whether the app
 * settings are erased, how many upload chunks may be in flight, the chunk alignment, the device's
 * reassembly buffer (0 means one chunk per transport packet) and the upgrade mode. Every field is
 * omitted at its proto3 default.
 */
public class ProtoConfiguration(
  public val estimatedSwapTimeMs: Long = 0L,
  public val eraseAppSettings: Boolean = false,
  public val pipelineDepth: Long = 0L,
  public val byteAlignment: ByteAlignment = ByteAlignment.DISABLED,
  public val reassemblyBufferSize: Long = 0L,
  public val firmwareUpgradeMode: FirmwareUpgradeMode = FirmwareUpgradeMode.TEST_ONLY,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProtoConfiguration, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoConfiguration) return false
    // Unknown bytes count, so two configurations with equal settings but different extra bytes are
    // not equal.
    if (unknownFields != other.unknownFields) return false
    if (estimatedSwapTimeMs != other.estimatedSwapTimeMs) return false
    if (eraseAppSettings != other.eraseAppSettings) return false
    if (pipelineDepth != other.pipelineDepth) return false
    if (byteAlignment != other.byteAlignment) return false
    if (reassemblyBufferSize != other.reassemblyBufferSize) return false
    if (firmwareUpgradeMode != other.firmwareUpgradeMode) return false
    return true
  }

  override fun hashCode(): Int {
    // The base class caches the hash, and 0 means not yet computed, so a hash of exactly 0 is
    // recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + estimatedSwapTimeMs.hashCode()
      result = result * 37 + eraseAppSettings.hashCode()
      result = result * 37 + pipelineDepth.hashCode()
      result = result * 37 + byteAlignment.hashCode()
      result = result * 37 + reassemblyBufferSize.hashCode()
      result = result * 37 + firmwareUpgradeMode.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * None of these fields is free text, so nothing is sanitized. A default instance prints as
   * ProtoConfiguration{estimatedSwapTimeMs=0, eraseAppSettings=false, pipelineDepth=0,
   * byteAlignment=DISABLED, reassemblyBufferSize=0, firmwareUpgradeMode=TEST_ONLY}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """estimatedSwapTimeMs=$estimatedSwapTimeMs"""
    result += """eraseAppSettings=$eraseAppSettings"""
    result += """pipelineDepth=$pipelineDepth"""
    result += """byteAlignment=$byteAlignment"""
    result += """reassemblyBufferSize=$reassemblyBufferSize"""
    result += """firmwareUpgradeMode=$firmwareUpgradeMode"""
    return result.joinToString(prefix = "ProtoConfiguration{", separator = ", ", postfix = "}")
  }

  public companion object {
    /**
     * Uses the ProtoConfiguration type URL and names flutter_mcu.proto as its file, the same file
     * LogEntry names.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<ProtoConfiguration> = object :
        ProtoAdapter<ProtoConfiguration>(
      FieldEncoding.LENGTH_DELIMITED,
      ProtoConfiguration::class,
      "type.googleapis.com/ProtoConfiguration",
      Syntax.PROTO_3,
      null,
      "flutter_mcu.proto"
    ) {
      // Example: estimatedSwapTimeMs 300 and eraseAppSettings true, the rest at default, cost a
      // tag byte and a two-byte varint for field 1, then a tag byte and a value byte for field 2:
      // 5 bytes plus any unknown bytes.
      override fun encodedSize(`value`: ProtoConfiguration): Int {
        var size = value.unknownFields.size
        if (value.estimatedSwapTimeMs != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1,
            value.estimatedSwapTimeMs)
        // Only true is counted: one tag byte plus one value byte.
        if (value.eraseAppSettings != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2,
            value.eraseAppSettings)
        if (value.pipelineDepth != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3,
            value.pipelineDepth)
        // Enums are compared with their zero entries, so DISABLED and TEST_ONLY are never counted
        // or written.
        if (value.byteAlignment != ByteAlignment.DISABLED) size +=
            ByteAlignment.ADAPTER.encodedSizeWithTag(4, value.byteAlignment)
        // reassemblyBufferSize uses UINT64 while the other integers use INT64. Both are written as
        // plain 64-bit varints, so a negative Long costs ten bytes either way.
        if (value.reassemblyBufferSize != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(5,
            value.reassemblyBufferSize)
        if (value.firmwareUpgradeMode != FirmwareUpgradeMode.TEST_ONLY) size +=
            FirmwareUpgradeMode.ADAPTER.encodedSizeWithTag(6, value.firmwareUpgradeMode)
        return size
      }

      // Fields are written in tag order with the same skip tests as encodedSize, so the size it
      // reports matches what is written here.
      override fun encode(writer: ProtoWriter, `value`: ProtoConfiguration) {
        if (value.estimatedSwapTimeMs != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1,
            value.estimatedSwapTimeMs)
        if (value.eraseAppSettings != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
            value.eraseAppSettings)
        if (value.pipelineDepth != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.pipelineDepth)
        if (value.byteAlignment != ByteAlignment.DISABLED)
            ByteAlignment.ADAPTER.encodeWithTag(writer, 4, value.byteAlignment)
        if (value.reassemblyBufferSize != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5,
            value.reassemblyBufferSize)
        if (value.firmwareUpgradeMode != FirmwareUpgradeMode.TEST_ONLY)
            FirmwareUpgradeMode.ADAPTER.encodeWithTag(writer, 6, value.firmwareUpgradeMode)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills from the end, so the unknown bytes go first and tags run from 6
      // down to 1, giving the same bytes as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ProtoConfiguration) {
        writer.writeBytes(value.unknownFields)
        if (value.firmwareUpgradeMode != FirmwareUpgradeMode.TEST_ONLY)
            FirmwareUpgradeMode.ADAPTER.encodeWithTag(writer, 6, value.firmwareUpgradeMode)
        if (value.reassemblyBufferSize != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 5,
            value.reassemblyBufferSize)
        if (value.byteAlignment != ByteAlignment.DISABLED)
            ByteAlignment.ADAPTER.encodeWithTag(writer, 4, value.byteAlignment)
        if (value.pipelineDepth != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.pipelineDepth)
        if (value.eraseAppSettings != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
            value.eraseAppSettings)
        if (value.estimatedSwapTimeMs != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1,
            value.estimatedSwapTimeMs)
      }

      // A tag seen twice keeps its last value. A tag 5 number above Long.MAX_VALUE decodes into a
      // negative Long, because UINT64 keeps the raw 64 bits.
      override fun decode(reader: ProtoReader): ProtoConfiguration {
        var estimatedSwapTimeMs: Long = 0L
        var eraseAppSettings: Boolean = false
        var pipelineDepth: Long = 0L
        var byteAlignment: ByteAlignment = ByteAlignment.DISABLED
        var reassemblyBufferSize: Long = 0L
        var firmwareUpgradeMode: FirmwareUpgradeMode = FirmwareUpgradeMode.TEST_ONLY
        // An enum number this side does not know is kept among the unknown fields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> estimatedSwapTimeMs = ProtoAdapter.INT64.decode(reader)
            2 -> eraseAppSettings = ProtoAdapter.BOOL.decode(reader)
            3 -> pipelineDepth = ProtoAdapter.INT64.decode(reader)
            4 -> try {
              byteAlignment = ByteAlignment.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            5 -> reassemblyBufferSize = ProtoAdapter.UINT64.decode(reader)
            6 -> try {
              firmwareUpgradeMode = FirmwareUpgradeMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return ProtoConfiguration(
          estimatedSwapTimeMs = estimatedSwapTimeMs,
          eraseAppSettings = eraseAppSettings,
          pipelineDepth = pipelineDepth,
          byteAlignment = byteAlignment,
          reassemblyBufferSize = reassemblyBufferSize,
          firmwareUpgradeMode = firmwareUpgradeMode,
          unknownFields = unknownFields
        )
      }

      // No field is marked as redacted, so the copy differs only in dropping the unknown fields.
      override fun redact(`value`: ProtoConfiguration): ProtoConfiguration = ProtoConfiguration(
        estimatedSwapTimeMs = value.estimatedSwapTimeMs,
        eraseAppSettings = value.eraseAppSettings,
        pipelineDepth = value.pipelineDepth,
        byteAlignment = value.byteAlignment,
        reassemblyBufferSize = value.reassemblyBufferSize,
        firmwareUpgradeMode = value.firmwareUpgradeMode,
        unknownFields = ByteString.EMPTY
      )
    }
  }

  /** Chunk lengths are a multiple of 2 to the power of the value (DISABLED: any length). */
  public enum class ByteAlignment(
    override val `value`: Int,
  ) : WireEnum {
    /**
     * Example: EIGHT_BYTE is value 3, so chunk lengths are multiples of 2^3 = 8 bytes; DISABLED,
     * value 0, is also the default left out on the wire.
     */
    DISABLED(0),
    TWO_BYTE(1),
    FOUR_BYTE(2),
    EIGHT_BYTE(3),
    SIXTEEN_BYTE(4),
    ;

    public companion object {
      /**
       * A number outside 0 to 4 has no entry, so decode leaves byteAlignment at DISABLED and keeps
       * the number under tag 4 in unknownFields.
       */
      @JvmField
      public val ADAPTER: ProtoAdapter<ByteAlignment> = object : EnumAdapter<ByteAlignment>(
        ByteAlignment::class,
        Syntax.PROTO_3,
        ByteAlignment.DISABLED
      ) {
        override fun fromValue(`value`: Int): ByteAlignment? = ByteAlignment.fromValue(`value`)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): ByteAlignment? = entries.firstOrNull { it.value == `value` }
    }
  }

  /**
   * TEST_ONLY is number 0, so a configuration in that mode sends no tag 6 at all; a received
   * number outside 0 to 3 leaves the mode at TEST_ONLY and is kept in unknownFields.
   */
  public enum class FirmwareUpgradeMode(
    override val `value`: Int,
  ) : WireEnum {
    TEST_ONLY(0),
    CONFIRM_ONLY(1),
    TEST_AND_CONFIRM(2),
    UPLOAD_ONLY(3),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<FirmwareUpgradeMode> = object :
          EnumAdapter<FirmwareUpgradeMode>(
        FirmwareUpgradeMode::class,
        Syntax.PROTO_3,
        FirmwareUpgradeMode.TEST_ONLY
      ) {
        override fun fromValue(`value`: Int): FirmwareUpgradeMode? =
            FirmwareUpgradeMode.fromValue(`value`)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): FirmwareUpgradeMode? =
          entries.firstOrNull { it.value == `value` }
    }
  }
}
