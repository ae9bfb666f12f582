/*
 * Holds one item of a log stream: a uuid, a done flag, and optional ProtoError and LogEntry
 * sub-messages. ADAPTER decodes tags 1 to 4 into a new instance and encodes them back. It omits an
 * empty uuid, a false done and a null error, and it appends any unrecognised bytes kept in
 * unknownFields. Instances can be made only through the constructor, because newBuilder always
 * throws. equals, hashCode and toString all cover the same four fields plus unknownFields.
 */
package flutter.mcu.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Message encoded as the ProtoLogMessageStreamArg proto type.
 */
class LogEvent constructor(
  val uuid: String = "",
  /**
   * Whether or not it is finished
   */
  val done: Boolean = false,
  val error: ProtoError? = null,
  val protoLogMessage: LogEntry? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<LogEvent, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder() = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LogEvent) return false
    if (unknownFields != other.unknownFields) return false
    if (uuid != other.uuid) return false
    if (done != other.done) return false
    // Sub-messages compare with their own equals, so error values match when both are null or when
    // they are structurally equal.
    if (error != other.error) return false
    if (protoLogMessage != other.protoLogMessage) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + uuid.hashCode()
      result = result * 37 + done.hashCode()
      // A null sub-message contributes 0, so the 37 multiplier still advances once for that field
      // and the positions of the later fields do not shift.
      result = result * 37 + (error?.hashCode() ?: 0)
      result = result * 37 + (protoLogMessage?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """uuid=${sanitize(uuid)}"""
    result += """done=$done"""
    if (error != null) result += """error=$error"""
    if (protoLogMessage != null) result += """protoLogMessage=$protoLogMessage"""
    // The printed prefix is the proto type name rather than the Kotlin class name. Null
    // sub-messages are left out, while uuid (sanitized) and done are always shown.
    return result.joinToString(prefix = "ProtoLogMessageStreamArg{", separator = ", ", postfix =
        "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LogEvent> = object : ProtoAdapter<LogEvent>(
      FieldEncoding.LENGTH_DELIMITED, 
      LogEvent::class, 
      "type.googleapis.com/ProtoLogMessageStreamArg", 
      PROTO_3, 
      null, 
      "flutter_mcu.proto"
    ) {
      override fun encodedSize(value: LogEvent): Int {
        var size = value.unknownFields.size
        // For a worked size, a uuid of "ab" adds 4 bytes and done = true adds 2 (a key plus a
        // one-byte value). A sub-message adds its key, a length prefix and its own encoded size.
        // The total must equal what encode writes.
        if (value.uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uuid)
        if (value.done != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.done)
        if (value.error != null) size +=
            ProtoError.ADAPTER.encodedSizeWithTag(3, value.error)
        size += LogEntry.ADAPTER.encodedSizeWithTag(4, value.protoLogMessage)
        return size
      }

      override fun encode(writer: ProtoWriter, value: LogEvent) {
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
        if (value.done != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.done)
        if (value.error != null) ProtoError.ADAPTER.encodeWithTag(writer, 3, value.error)
        LogEntry.ADAPTER.encodeWithTag(writer, 4, value.protoLogMessage)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: LogEvent) {
        // The reverse writer builds its output back to front, so it writes unknownFields first and
        // then tags 4 down to 1. The final bytes then match the forward encode.
        writer.writeBytes(value.unknownFields)
        LogEntry.ADAPTER.encodeWithTag(writer, 4, value.protoLogMessage)
        if (value.error != null) ProtoError.ADAPTER.encodeWithTag(writer, 3, value.error)
        if (value.done != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.done)
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
      }

      override fun decode(reader: ProtoReader): LogEvent {
        var uuid: String = ""
        var done: Boolean = false
        var error: ProtoError? = null
        var protoLogMessage: LogEntry? = null
        // Each tag that appears replaces the earlier value, so a repeated tag 3 or 4 keeps only
        // the last sub-message. Tags that are absent leave the defaults set above.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> uuid = ProtoAdapter.STRING.decode(reader)
            2 -> done = ProtoAdapter.BOOL.decode(reader)
            3 -> error = ProtoError.ADAPTER.decode(reader)
            4 -> protoLogMessage = LogEntry.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return LogEvent(
          uuid = uuid,
          done = done,
          error = error,
          protoLogMessage = protoLogMessage,
          unknownFields = unknownFields
        )
      }

      // Sub-messages are redacted through their own adapters and null stays null. Scalars are
      // copied as they are, and unknownFields are emptied.
      override fun redact(value: LogEvent): LogEvent = LogEvent(
        uuid = value.uuid,
        done = value.done,
        error = value.error?.let(ProtoError.ADAPTER::redact),
        protoLogMessage = value.protoLogMessage?.let(LogEntry.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
