/*
 * Carries a device id string, an optional hash, a block of firmware_data bytes and an optional
 * configuration, and converts them to and from proto3 bytes through the companion Wire adapter.
 * Field presence differs by field: the id and firmware bytes are skipped when empty, the
 * configuration when null, and the hash only when null, so an empty hash is still written.
 * encodedSize and both encode methods apply these same rules in step, and decode restores each
 * missing field to empty, EMPTY or null. Unknown tags are kept as bytes and written back after the
 * known fields.
 */
package flutter.mcu.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * No parameter has a default, so every caller supplies all five values, including unknownFields.
 */
class ProtoUpdateCallArgument(
   val device_uuid: String, val hash: ByteString?,
   val firmware_data: ByteString,
   val configuration: ProtoConfiguration?, unknownFields: ByteString
) : Message<ProtoUpdateCallArgument, Nothing>(ADAPTER, unknownFields) {
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProtoUpdateCallArgument> = object : ProtoAdapter<ProtoUpdateCallArgument>(
        FieldEncoding.LENGTH_DELIMITED, ProtoUpdateCallArgument::class,
        "type.googleapis.com/ProtoUpdateCallArgument", Syntax.PROTO_3, null, "flutter_mcu.proto"
    ) {
      override fun encodedSize(value: ProtoUpdateCallArgument): Int {
        var size = value.unknownFields.size
        if (value.device_uuid != "") {
          size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.device_uuid)
        }
        // No presence check here: Wire's encodedSizeWithTag returns 0 for a null hash, a non-null
        // empty hash costs 2 bytes (key and zero length), and a 32-byte hash costs 1 + 1 + 32 =
        // 34.
        size += ProtoAdapter.BYTES.encodedSizeWithTag(2, value.hash)
        // An empty payload adds nothing; a 1000-byte payload adds 1 key byte, 2 length bytes for
        // the varint 1000 and the 1000 bytes, 1003 in all.
        if (value.firmware_data != ByteString.EMPTY) {
          size += ProtoAdapter.BYTES.encodedSizeWithTag(3, value.firmware_data)
        }
        if (value.configuration != null) {
          size += ProtoConfiguration.ADAPTER.encodedSizeWithTag(4, value.configuration)
        }
        return size
      }

      // The reverse writer takes the unknown fields first and the known fields last to first.
      override fun encode(writer: ReverseProtoWriter, value: ProtoUpdateCallArgument) {
        // Unknown bytes first, then tags 4 down to 1, so the finished output reads tags 1 to 4
        // followed by the unknown bytes.
        writer.writeBytes(value.unknownFields)
        if (value.configuration != null) {
          ProtoConfiguration.ADAPTER.encodeWithTag(writer, 4, value.configuration)
        }
        if (value.firmware_data != ByteString.EMPTY) {
          ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.firmware_data)
        }
        // As in encodedSize, a null hash writes nothing and any non-null hash is written, even an
        // empty one.
        ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.hash)
        if (value.device_uuid != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 1, value.device_uuid)
        }
      }

      // The bytes written here must total what encodedSize returns for the same value.
      override fun encode(writer: ProtoWriter, value: ProtoUpdateCallArgument) {
        if (value.device_uuid != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 1, value.device_uuid)
        }
        ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.hash)
        if (value.firmware_data != ByteString.EMPTY) {
          ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.firmware_data)
        }
        if (value.configuration != null) {
          ProtoConfiguration.ADAPTER.encodeWithTag(writer, 4, value.configuration)
        }
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): ProtoUpdateCallArgument {
        var deviceUuid: String = ""
        // hash starts null and firmwareData starts EMPTY, so an absent tag 2 decodes as null while
        // an absent tag 3 decodes as an empty payload.
        var hash: ByteString? = null
        var firmwareData: ByteString = ByteString.EMPTY
        var configuration: ProtoConfiguration? = null
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> deviceUuid = ProtoAdapter.STRING.decode(reader)
            // Any tag-2 record, even one of zero length, makes hash non-null, so an empty hash
            // written by encode decodes back as empty rather than null.
            2 -> hash = ProtoAdapter.BYTES.decode(reader)
            3 -> firmwareData = ProtoAdapter.BYTES.decode(reader)
            4 -> configuration = ProtoConfiguration.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ProtoUpdateCallArgument(deviceUuid, hash, firmwareData, configuration, reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only configuration is redacted, through its own adapter when present; the id, hash and
      // firmware bytes are copied as they are, and unknown fields are dropped.
      override fun redact(value: ProtoUpdateCallArgument): ProtoUpdateCallArgument = ProtoUpdateCallArgument(
          value.device_uuid, value.hash, value.firmware_data,
          value.configuration?.let(ProtoConfiguration.ADAPTER::redact),
          ByteString.EMPTY
      )
    }
  }

  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw UnsupportedOperationException("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoUpdateCallArgument) return false
    // Differing unknown bytes alone make two messages unequal.
    if (unknownFields != other.unknownFields) return false
    if (device_uuid != other.device_uuid) return false
    if (hash != other.hash) return false
    if (firmware_data != other.firmware_data) return false
    if (configuration != other.configuration) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Zero means not yet cached, so a combined hash of 0 is recomputed on each call.
    if (result != 0) return result
    result = unknownFields.hashCode()
    result = result * 37 + device_uuid.hashCode()
    result = result * 37 + (hash?.hashCode() ?: 0)
    result = result * 37 + firmware_data.hashCode()
    result = result * 37 + (configuration?.hashCode() ?: 0)
    super.hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """device_uuid=${sanitize(device_uuid)}"""
    if (hash != null) result += """hash=$hash"""
    // firmware_data is always printed, even when empty, while hash and configuration appear only
    // when non-null.
    result += """firmware_data=$firmware_data"""
    if (configuration != null) result += """configuration=$configuration"""
    return result.joinToString(prefix = "ProtoUpdateCallArgument{", separator = ", ", postfix = "}")
  }
}
