/*
 * Carries one error description string as a protobuf message and converts it to and from proto3
 * wire bytes through the companion ADAPTER. Size, both encode paths and decode agree on a single
 * field, tag 1, which is left out whenever the string is empty, so an empty description and a
 * missing one decode alike. Tags the adapter does not know are kept as unknownFields and written
 * back after tag 1, so they survive a decode and re-encode.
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

public class ProtoError(
  public val localizedDescription: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProtoError, Nothing>(ADAPTER, unknownFields) {
  /**
   * No builder type exists because the second type argument is Nothing, so any call here throws;
   * instances are made with the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoError) return false
    if (unknownFields != other.unknownFields) return false
    if (localizedDescription != other.localizedDescription) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class field, where 0 means not yet computed, so a message
    // whose hash really is 0 recomputes it on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + localizedDescription.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """localizedDescription=${sanitize(localizedDescription)}"""
    return result.joinToString(prefix = "ProtoError{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ProtoError> = object : ProtoAdapter<ProtoError>(
      FieldEncoding.LENGTH_DELIMITED,
      ProtoError::class,
      "type.googleapis.com/ProtoError",
      Syntax.PROTO_3,
      null,
      "flutter_mcu.proto"
    ) {
      override fun encodedSize(`value`: ProtoError): Int {
        var size = value.unknownFields.size
        if (value.localizedDescription != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(1, value.localizedDescription)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ProtoError) {
        if (value.localizedDescription != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.localizedDescription)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds output from the end backward, so unknownFields are written first
      // here to land after tag 1 in the final bytes, matching the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ProtoError) {
        writer.writeBytes(value.unknownFields)
        if (value.localizedDescription != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.localizedDescription)
      }

      override fun decode(reader: ProtoReader): ProtoError {
        var localizedDescription: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> localizedDescription = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ProtoError(
          localizedDescription = localizedDescription,
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: ProtoError): ProtoError = ProtoError(
        localizedDescription = value.localizedDescription,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
