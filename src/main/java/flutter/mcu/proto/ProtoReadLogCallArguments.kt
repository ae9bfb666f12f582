/*
 * Carries an id string and a flag for clearing logs, and converts them to and from proto3 bytes
 * through the companion Wire adapter. A field at its default, empty string or false, is left out
 * by encodedSize and by both encode methods alike, and decode restores such a field to that same
 * default. Unknown tags read during decode are kept and written back after the known fields.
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
 * No constructor parameter has a default, so callers must pass unknownFields explicitly,
 * ByteString.EMPTY when there are none.
 */
class ProtoReadLogCallArguments(
   val uuid: String, val isClearLogs: Boolean, unknownFields: ByteString
) : Message<ProtoReadLogCallArguments, Nothing>(ADAPTER, unknownFields) {
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProtoReadLogCallArguments> = object : ProtoAdapter<ProtoReadLogCallArguments>(
        FieldEncoding.LENGTH_DELIMITED, ProtoReadLogCallArguments::class,
        "type.googleapis.com/ProtoReadLogCallArguments", Syntax.PROTO_3, null, "flutter_mcu.proto"
    ) {
      // For uuid "id-7" and isClearLogs true this gives 1 key byte, 1 length byte and 4 characters
      // for field 1 plus 2 bytes for field 2, 8 in all with no unknown fields.
      override fun encodedSize(value: ProtoReadLogCallArguments): Int {
        var size = value.unknownFields.size
        if (value.uuid != "") {
          size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uuid)
        }
        if (value.isClearLogs != false) {
          size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.isClearLogs)
        }
        return size
      }

      // The reverse writer takes the unknown fields first and the known fields last to first.
      override fun encode(writer: ReverseProtoWriter, value: ProtoReadLogCallArguments) {
        // Written in reverse as unknown bytes, tag 2, tag 1, so the finished output reads tag 1,
        // tag 2, then the unknown bytes.
        writer.writeBytes(value.unknownFields)
        if (value.isClearLogs != false) {
          ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.isClearLogs)
        }
        if (value.uuid != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
        }
      }

      override fun encode(writer: ProtoWriter, value: ProtoReadLogCallArguments) {
        if (value.uuid != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
        }
        if (value.isClearLogs != false) {
          ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.isClearLogs)
        }
        writer.writeBytes(value.unknownFields)
      }

      // Absent tags leave the locals at empty string and false, and a repeated tag keeps its last
      // value.
      override fun decode(reader: ProtoReader): ProtoReadLogCallArguments {
        var uuid: String = ""
        var isClearLogs: Boolean = false
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> uuid = ProtoAdapter.STRING.decode(reader)
            2 -> isClearLogs = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Every tag other than 1 and 2 went to readUnknownField and comes back here as bytes.
        return ProtoReadLogCallArguments(uuid, isClearLogs, reader.endMessageAndGetUnknownFields(token))
      }

      // Redaction only drops unknown fields; uuid and isClearLogs are copied as they are.
      override fun redact(value: ProtoReadLogCallArguments): ProtoReadLogCallArguments = ProtoReadLogCallArguments(
          value.uuid, value.isClearLogs, ByteString.EMPTY
      )
    }
  }

  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw UnsupportedOperationException("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoReadLogCallArguments) return false
    // Differing unknown bytes alone make two messages unequal.
    if (unknownFields != other.unknownFields) return false
    if (uuid != other.uuid) return false
    if (isClearLogs != other.isClearLogs) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Reuses the value cached on the base Message, treating 0 as not yet cached.
    if (result != 0) return result
    result = unknownFields.hashCode()
    result = result * 37 + uuid.hashCode()
    result = result * 37 + isClearLogs.hashCode()
    super.hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """uuid=${sanitize(uuid)}"""
    // The label printed is clearLogs, not the property name isClearLogs.
    result += """clearLogs=$isClearLogs"""
    return result.joinToString(prefix = "ProtoReadLogCallArguments{", separator = ", ", postfix = "}")
  }
}
