/*
 * Reports transfer progress as bytes sent, total image size and a timestamp, all plain numbers
 * whose proto3 default is zero. ADAPTER writes each non-default field under tags 1 to 3 and reads
 * them back into a new instance. Unrecognised tags are kept in unknownFields and written out again
 * after the known fields. newBuilder always throws, so values come only from the constructor.
 */
package flutter.mcu.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * Progress Information
 */
class ProtoProgressUpdate constructor(
  val bytesSent: Long = 0L,
  val imageSize: Long = 0L,
  val timestamp: Double = 0.0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProtoProgressUpdate, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder() = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoProgressUpdate) return false
    // Unrecognised bytes count toward equality, so two updates with the same three numbers differ
    // when their unknownFields differ.
    if (unknownFields != other.unknownFields) return false
    if (bytesSent != other.bytesSent) return false
    if (imageSize != other.imageSize) return false
    if (timestamp != other.timestamp) return false
    return true
  }

  override fun hashCode(): Int {
    // A cached value of 0 is treated as not computed, so the hash is rebuilt whenever it works out
    // to 0.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + bytesSent.hashCode()
      result = result * 37 + imageSize.hashCode()
      result = result * 37 + timestamp.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """bytesSent=$bytesSent"""
    result += """imageSize=$imageSize"""
    result += """timestamp=$timestamp"""
    return result.joinToString(prefix = "ProtoProgressUpdate{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProtoProgressUpdate> = object :
        ProtoAdapter<ProtoProgressUpdate>(
      FieldEncoding.LENGTH_DELIMITED, 
      ProtoProgressUpdate::class, 
      "type.googleapis.com/ProtoProgressUpdate", 
      PROTO_3, 
      null, 
      "flutter_mcu.proto"
    ) {
      override fun encodedSize(value: ProtoProgressUpdate): Int {
        var size = value.unknownFields.size
        // For a worked size, bytesSent = 300 costs 1 key byte plus a 2-byte varint, 3 in all.
        // imageSize = 0 adds nothing, and timestamp = 1.5 costs 1 key byte plus 8 fixed bytes. The
        // total is 12 before any unknown bytes. A negative INT64 would take a 10-byte varint.
        if (value.bytesSent != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1,
            value.bytesSent)
        if (value.imageSize != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2,
            value.imageSize)
        // Double.equals treats -0.0 as different from 0.0, so a negative-zero timestamp is still
        // written while a positive zero is omitted. encode applies the same test, which keeps the
        // size and the bytes in step.
        if (!value.timestamp.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(3,
            value.timestamp)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ProtoProgressUpdate) {
        if (value.bytesSent != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.bytesSent)
        if (value.imageSize != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.imageSize)
        if (!value.timestamp.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.timestamp)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: ProtoProgressUpdate) {
        // Writing back to front, the reverse writer must emit unknownFields and then tags 3, 2 and
        // 1, so the finished bytes match the forward encode.
        writer.writeBytes(value.unknownFields)
        if (!value.timestamp.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 3, value.timestamp)
        if (value.imageSize != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.imageSize)
        if (value.bytesSent != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.bytesSent)
      }

      override fun decode(reader: ProtoReader): ProtoProgressUpdate {
        var bytesSent: Long = 0L
        var imageSize: Long = 0L
        var timestamp: Double = 0.0
        // A repeated tag overwrites the earlier value, so the last occurrence wins. Absent tags
        // stay at zero.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> bytesSent = ProtoAdapter.INT64.decode(reader)
            2 -> imageSize = ProtoAdapter.INT64.decode(reader)
            3 -> timestamp = ProtoAdapter.DOUBLE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ProtoProgressUpdate(
          bytesSent = bytesSent,
          imageSize = imageSize,
          timestamp = timestamp,
          unknownFields = unknownFields
        )
      }

      // Every number is copied unchanged, so redact only strips unknownFields.
      override fun redact(value: ProtoProgressUpdate): ProtoProgressUpdate =
          ProtoProgressUpdate(
        bytesSent = value.bytesSent,
        imageSize = value.imageSize,
        timestamp = value.timestamp,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
