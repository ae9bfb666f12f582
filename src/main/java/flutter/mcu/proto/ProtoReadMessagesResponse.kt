/*
 * Carries an id string and an ordered list of LogEntry messages, and converts them to and from
 * proto3 bytes through the companion Wire adapter. The list is written as one tag-2 record per
 * entry, so an empty list adds nothing and entries decode in the order they were written. Decoding
 * appends each tag-2 record to a mutable list that the constructor then passes to immutableCopyOf.
 * Unknown tags are kept as bytes and written back after the known fields.
 */
package flutter.mcu.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

class ProtoReadMessagesResponse(
   val uuid: String = "", protoLogMessage: List<LogEntry> = emptyList(),
   unknownFields: ByteString = ByteString.EMPTY
) : Message<ProtoReadMessagesResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * The public list is the result of immutableCopyOf on the argument, not the argument itself, and
   * encode, equals and hashCode all read this property.
   */
  val protoLogMessage: List<LogEntry> = immutableCopyOf("protoLogMessage", protoLogMessage)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProtoReadMessagesResponse> = object : ProtoAdapter<ProtoReadMessagesResponse>(
        FieldEncoding.LENGTH_DELIMITED, ProtoReadMessagesResponse::class,
        "type.googleapis.com/ProtoReadMessagesResponse", Syntax.PROTO_3, null, "flutter_mcu.proto"
    ) {
      override fun encodedSize(value: ProtoReadMessagesResponse): Int {
        var size = value.unknownFields.size
        if (value.uuid != "") {
          size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uuid)
        }
        // The repeated size sums each entry's key, length prefix and body, so the empty default
        // contributes 0 without the presence check uuid needs.
        size += LogEntry.ADAPTER.asRepeated().encodedSizeWithTag(2, value.protoLogMessage)
        return size
      }

      // The reverse writer takes the unknown fields first and the known fields last to first.
      override fun encode(writer: ReverseProtoWriter, value: ProtoReadMessagesResponse) {
        writer.writeBytes(value.unknownFields)
        // Tag 2 comes before tag 1 here so that the finished output has tag 1 first.
        LogEntry.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.protoLogMessage)
        if (value.uuid != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
        }
      }

      override fun encode(writer: ProtoWriter, value: ProtoReadMessagesResponse) {
        if (value.uuid != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
        }
        LogEntry.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.protoLogMessage)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): ProtoReadMessagesResponse {
        var uuid: String = ""
        // Entries are appended in arrival order, so tag-2 records separated by other tags still
        // all end up in the list.
        val protoLogMessage = mutableListOf<LogEntry>()
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            1 -> uuid = ProtoAdapter.STRING.decode(reader)
            2 -> protoLogMessage.add(LogEntry.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return ProtoReadMessagesResponse(uuid, protoLogMessage, reader.endMessageAndGetUnknownFields(token))
      }

      // uuid is copied, each entry is redacted through LogEntry.ADAPTER, and unknown fields are
      // dropped.
      override fun redact(value: ProtoReadMessagesResponse): ProtoReadMessagesResponse = ProtoReadMessagesResponse(
          value.uuid, value.protoLogMessage.redactElements(LogEntry.ADAPTER), ByteString.EMPTY
      )
    }
  }

  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw UnsupportedOperationException("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoReadMessagesResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (uuid != other.uuid) return false
    // List equality compares entries pairwise in order, so the same entries in a different order
    // are unequal.
    if (protoLogMessage != other.protoLogMessage) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Zero means not yet cached, so the hash is rebuilt from the fields below.
    if (result != 0) return result
    result = unknownFields.hashCode()
    result = result * 37 + uuid.hashCode()
    result = result * 37 + protoLogMessage.hashCode()
    super.hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """uuid=${sanitize(uuid)}"""
    // An empty list is left out of the text, while uuid is always shown.
    if (protoLogMessage.isNotEmpty()) result += """protoLogMessage=$protoLogMessage"""
    return result.joinToString(prefix = "ProtoReadMessagesResponse{", separator = ", ", postfix = "}")
  }
}
