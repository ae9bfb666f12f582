/*
 * Holds a stream update made of an id string, a done flag, an optional error and an optional
 * progress payload, and converts it to and from proto3 bytes through the Wire adapter in the
 * companion object. Encoding skips each field left at its default (empty string, false or null),
 * and encodedSize must apply the same checks as both encode methods so that the size it reports
 * matches the bytes written. Decoding starts from those defaults, overwrites a field each time its
 * tag appears, and keeps unknown tags as raw bytes that encoding writes back out. equals, hashCode
 * and toString use the same four fields plus those unknown bytes.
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
 * Every constructor parameter has a default, so an instance built with no arguments encodes to
 * zero bytes.
 */
class ProtoProgressUpdateStreamArg(
   val uuid: String = "", val isDone: Boolean = false, val error: ProtoError? = null,
   val progressUpdate: ProtoProgressUpdate? = null, unknownFields: ByteString = ByteString.EMPTY
) : Message<ProtoProgressUpdateStreamArg, Nothing>(ADAPTER, unknownFields) {
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProtoProgressUpdateStreamArg> = object : ProtoAdapter<ProtoProgressUpdateStreamArg>(
        FieldEncoding.LENGTH_DELIMITED, ProtoProgressUpdateStreamArg::class,
        "type.googleapis.com/ProtoProgressUpdateStreamArg", Syntax.PROTO_3, null, "flutter_mcu.proto"
    ) {
      // Adds a key and a payload for each non-default field to the unknown bytes; for uuid "ab"
      // and isDone true with nothing else set, field 1 costs 1 key byte, 1 length byte and 2
      // characters, and field 2 costs 1 key byte and 1 value byte, giving 6.
      override fun encodedSize(value: ProtoProgressUpdateStreamArg): Int {
        var size = value.unknownFields.size
        if (value.uuid != "") {
          size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uuid)
        }
        if (value.isDone != false) {
          size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.isDone)
        }
        if (value.error != null) {
          size += ProtoError.ADAPTER.encodedSizeWithTag(3, value.error)
        }
        if (value.progressUpdate != null) {
          size += ProtoProgressUpdate.ADAPTER.encodedSizeWithTag(4, value.progressUpdate)
        }
        return size
      }

      // The reverse writer takes the unknown fields first and the known fields last to first.
      override fun encode(writer: ReverseProtoWriter, value: ProtoProgressUpdateStreamArg) {
        // Unknown bytes go in first here so that, once the reverse writer's output is read front
        // to back, they land after all known fields, matching the forward encode below.
        writer.writeBytes(value.unknownFields)
        if (value.progressUpdate != null) {
          ProtoProgressUpdate.ADAPTER.encodeWithTag(writer, 4, value.progressUpdate)
        }
        if (value.error != null) {
          ProtoError.ADAPTER.encodeWithTag(writer, 3, value.error)
        }
        if (value.isDone != false) {
          ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.isDone)
        }
        if (value.uuid != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
        }
      }

      // The bytes written here must total what encodedSize returns for the same value.
      override fun encode(writer: ProtoWriter, value: ProtoProgressUpdateStreamArg) {
        if (value.uuid != "") {
          ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
        }
        if (value.isDone != false) {
          ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.isDone)
        }
        if (value.error != null) {
          ProtoError.ADAPTER.encodeWithTag(writer, 3, value.error)
        }
        if (value.progressUpdate != null) {
          ProtoProgressUpdate.ADAPTER.encodeWithTag(writer, 4, value.progressUpdate)
        }
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): ProtoProgressUpdateStreamArg {
        var uuid: String = ""
        var isDone: Boolean = false
        var error: ProtoError? = null
        var progressUpdate: ProtoProgressUpdate? = null
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once the bytes opened by beginMessage are used up.
          if (tag == -1) break
          when (tag) {
            // A tag seen twice overwrites the earlier value, including the nested messages in tags
            // 3 and 4, which are replaced rather than merged.
            1 -> uuid = ProtoAdapter.STRING.decode(reader)
            2 -> isDone = ProtoAdapter.BOOL.decode(reader)
            3 -> error = ProtoError.ADAPTER.decode(reader)
            4 -> progressUpdate = ProtoProgressUpdate.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The token from beginMessage is needed here, and the call returns the bytes of every tag
        // that was sent to readUnknownField.
        return ProtoProgressUpdateStreamArg(uuid, isDone, error, progressUpdate, reader.endMessageAndGetUnknownFields(token))
      }

      // Returns a copy with the same four field values and no unknown fields.
      override fun redact(value: ProtoProgressUpdateStreamArg): ProtoProgressUpdateStreamArg = ProtoProgressUpdateStreamArg(
          value.uuid, value.isDone, value.error, value.progressUpdate, ByteString.EMPTY
      )
    }
  }

  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw UnsupportedOperationException("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoProgressUpdateStreamArg) return false
    // Unknown bytes take part in equality, so two messages with equal known fields but different
    // unread tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (uuid != other.uuid) return false
    if (isDone != other.isDone) return false
    if (error != other.error) return false
    if (progressUpdate != other.progressUpdate) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Zero means not yet computed, so a combined hash that happens to be 0 is recomputed on every
    // call.
    if (result != 0) return result
    result = unknownFields.hashCode()
    result = result * 37 + uuid.hashCode()
    // Boolean.hashCode gives 1231 for true and 1237 for false.
    result = result * 37 + isDone.hashCode()
    result = result * 37 + (error?.hashCode() ?: 0)
    result = result * 37 + (progressUpdate?.hashCode() ?: 0)
    super.hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // uuid and done are always shown, while error and progressUpdate appear only when non-null.
    result += """uuid=${sanitize(uuid)}"""
    result += """done=$isDone"""
    if (error != null) result += """error=$error"""
    if (progressUpdate != null) result += """progressUpdate=$progressUpdate"""
    return result.joinToString(prefix = "ProtoProgressUpdateStreamArg{", separator = ", ", postfix = "}")
  }
}
