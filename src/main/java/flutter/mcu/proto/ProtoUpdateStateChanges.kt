/*
 * Carries one firmware-upgrade state transition as a proto3 message and converts it to and from
 * wire bytes. The companion ADAPTER does the conversion. Its encodedSize, both encode overloads
 * and decode all skip a field that holds its default, so a message of NONE, NONE and false encodes
 * to its unknown bytes alone. Decoding keeps any tag or enum number it cannot read as unknown
 * fields. equals, hashCode and re-encoding all carry those unknown fields along, while redact
 * drops them.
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
 * One step of a firmware upgrade: the state it left, the state it entered, and whether the step
 * was a cancel. Every field is omitted at its proto3 default.
 */
public class ProtoUpdateStateChanges(
  public val oldState: FirmwareUpgradeState = FirmwareUpgradeState.NONE,
  public val newState: FirmwareUpgradeState = FirmwareUpgradeState.NONE,
  public val canceled: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProtoUpdateStateChanges, Nothing>(ADAPTER, unknownFields) {
  /**
   * The message offers no builder, so copies are made through the constructor, and calling this
   * always throws.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  /**
   * Two messages are equal only if their preserved unknown bytes match as well as the three
   * fields.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoUpdateStateChanges) return false
    if (unknownFields != other.unknownFields) return false
    if (oldState != other.oldState) return false
    if (newState != other.newState) return false
    if (canceled != other.canceled) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result and 0 stands for not yet computed, so a hash that works out
    // to 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + oldState.hashCode()
      result = result * 37 + newState.hashCode()
      result = result * 37 + canceled.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Unknown fields are left out of the text.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """oldState=$oldState"""
    result += """newState=$newState"""
    result += """canceled=$canceled"""
    return result.joinToString(prefix = "ProtoUpdateStateChanges{", separator = ", ", postfix = "}")
  }

  public companion object {
    /**
     * The adapter is bound to the type URL and proto3 syntax given here; LENGTH_DELIMITED is how
     * the message is framed when it is nested in another message.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<ProtoUpdateStateChanges> = object :
        ProtoAdapter<ProtoUpdateStateChanges>(
      FieldEncoding.LENGTH_DELIMITED,
      ProtoUpdateStateChanges::class,
      "type.googleapis.com/ProtoUpdateStateChanges",
      Syntax.PROTO_3,
      null,
      "flutter_mcu.proto"
    ) {
      // Each present field costs its tag key plus its varint value. For example, oldState UPLOAD
      // (2) and newState TEST (3) with canceled false give 1+1 and 1+1 bytes, so 4 bytes plus the
      // unknown bytes.
      override fun encodedSize(`value`: ProtoUpdateStateChanges): Int {
        var size = value.unknownFields.size
        if (value.oldState != FirmwareUpgradeState.NONE) size +=
            FirmwareUpgradeState.ADAPTER.encodedSizeWithTag(1, value.oldState)
        if (value.newState != FirmwareUpgradeState.NONE) size +=
            FirmwareUpgradeState.ADAPTER.encodedSizeWithTag(2, value.newState)
        if (value.canceled != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.canceled)
        return size
      }

      // Writes the fields in tag order and then the unknown bytes, which is the same content that
      // encodedSize counts.
      override fun encode(writer: ProtoWriter, `value`: ProtoUpdateStateChanges) {
        if (value.oldState != FirmwareUpgradeState.NONE)
            FirmwareUpgradeState.ADAPTER.encodeWithTag(writer, 1, value.oldState)
        if (value.newState != FirmwareUpgradeState.NONE)
            FirmwareUpgradeState.ADAPTER.encodeWithTag(writer, 2, value.newState)
        if (value.canceled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.canceled)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds the output from its end, so the steps run in the opposite order
      // to produce the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ProtoUpdateStateChanges) {
        writer.writeBytes(value.unknownFields)
        if (value.canceled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.canceled)
        if (value.newState != FirmwareUpgradeState.NONE)
            FirmwareUpgradeState.ADAPTER.encodeWithTag(writer, 2, value.newState)
        if (value.oldState != FirmwareUpgradeState.NONE)
            FirmwareUpgradeState.ADAPTER.encodeWithTag(writer, 1, value.oldState)
      }

      // Fields missing from the input keep their proto3 defaults, and a tag seen more than once
      // leaves its last value.
      override fun decode(reader: ProtoReader): ProtoUpdateStateChanges {
        var oldState: FirmwareUpgradeState = FirmwareUpgradeState.NONE
        var newState: FirmwareUpgradeState = FirmwareUpgradeState.NONE
        var canceled: Boolean = false
        // An enum number this side does not know is kept among the unknown fields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              oldState = FirmwareUpgradeState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Recording the number as a VARINT field means a later encode writes it back under
              // the same tag.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              newState = FirmwareUpgradeState.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> canceled = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The unknown fields gathered by forEachTag, including unmatched enum numbers, go into the
        // new message so that encoding it again keeps them.
        return ProtoUpdateStateChanges(
          oldState = oldState,
          newState = newState,
          canceled = canceled,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; no field here is marked redacted, so all three values
      // stay.
      override fun redact(`value`: ProtoUpdateStateChanges): ProtoUpdateStateChanges =
          ProtoUpdateStateChanges(
        oldState = value.oldState,
        newState = value.newState,
        canceled = value.canceled,
        unknownFields = ByteString.EMPTY
      )
    }
  }

  /**
   * Each constant's number is what goes on the wire, so changing one changes how already-sent
   * messages are read.
   */
  public enum class FirmwareUpgradeState(
    override val `value`: Int,
  ) : WireEnum {
    /**
     * NONE is the proto3 default, so a field holding it is never written.
     */
    NONE(0),
    VALIDATE(1),
    UPLOAD(2),
    TEST(3),
    RESET(4),
    CONFIRM(5),
    SUCCESS(6),
    REQUEST_MCU_MGR_PARAMETERS(7),
    ERASE_APP_SETTINGS(8),
    ;

    public companion object {
      /**
       * NONE is handed to EnumAdapter as the proto3 identity value.
       */
      @JvmField
      public val ADAPTER: ProtoAdapter<FirmwareUpgradeState> = object :
          EnumAdapter<FirmwareUpgradeState>(
        FirmwareUpgradeState::class,
        Syntax.PROTO_3,
        FirmwareUpgradeState.NONE
      ) {
        // Delegates to fromValue; a null result there makes the adapter throw
        // EnumConstantNotFoundException, which decode catches.
        override fun fromValue(`value`: Int): FirmwareUpgradeState? =
            FirmwareUpgradeState.fromValue(`value`)
      }

      /**
       * Scans the entries in order and returns null for any number outside 0 to 8, such as 9.
       */
      @JvmStatic
      public fun fromValue(`value`: Int): FirmwareUpgradeState? =
          entries.firstOrNull { it.value == `value` }
    }
  }
}
