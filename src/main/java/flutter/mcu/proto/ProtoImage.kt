/*
 * Holds one image payload with an image number, an optional slot, an optional hash and the raw
 * data bytes, and moves it to and from proto3 wire bytes through ADAPTER. image and data_ use
 * implicit presence: 0 and an empty ByteString are skipped on write and come back as defaults on
 * read. slot and hash are nullable, so they are written whenever non-null, even as 0 or empty, and
 * stay null when their tag is absent, letting a receiver tell an unset slot from slot 0. Both
 * encode paths produce tags 1 to 4 in ascending order followed by any unknown fields.
 */
package flutter.mcu.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class ProtoImage(
  public val image: Int = 0,
  public val slot: Int? = null,
  public val hash: ByteString? = null,
  public val data_: ByteString = ByteString.EMPTY,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProtoImage, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoImage) return false
    if (unknownFields != other.unknownFields) return false
    if (image != other.image) return false
    if (slot != other.slot) return false
    if (hash != other.hash) return false
    if (data_ != other.data_) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + image.hashCode()
      result = result * 37 + (slot?.hashCode() ?: 0)
      result = result * 37 + (hash?.hashCode() ?: 0)
      result = result * 37 + data_.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """image=$image"""
    if (slot != null) result += """slot=$slot"""
    if (hash != null) result += """hash=$hash"""
    result += """data_=$data_"""
    return result.joinToString(prefix = "ProtoImage{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ProtoImage> = object : ProtoAdapter<ProtoImage>(
      FieldEncoding.LENGTH_DELIMITED,
      ProtoImage::class,
      "type.googleapis.com/ProtoImage",
      Syntax.PROTO_3,
      null,
      "flutter_mcu.proto"
    ) {
      override fun encodedSize(`value`: ProtoImage): Int {
        var size = value.unknownFields.size
        // image is an int32 varint, so image = 5 costs 2 bytes (one key byte, one value byte),
        // while a negative image is sign-extended to 10 value bytes, 11 in all.
        if (value.image != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.image)
        // There is no presence check because encodedSizeWithTag adds nothing for null, whereas
        // slot = 0 still costs 2 bytes.
        size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.slot)
        size += ProtoAdapter.BYTES.encodedSizeWithTag(3, value.hash)
        if (value.data_ != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(4,
            value.data_)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ProtoImage) {
        if (value.image != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.image)
        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.slot)
        ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.hash)
        if (value.data_ != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.data_)
        writer.writeBytes(value.unknownFields)
      }

      // Fields go in from the last tag to the first because the reverse writer prepends, giving
      // the same byte order as the forward encode; unknownFields are written first so they end up
      // last.
      override fun encode(writer: ReverseProtoWriter, `value`: ProtoImage) {
        writer.writeBytes(value.unknownFields)
        if (value.data_ != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.data_)
        ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.hash)
        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.slot)
        if (value.image != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.image)
      }

      override fun decode(reader: ProtoReader): ProtoImage {
        var image: Int = 0
        var slot: Int? = null
        var hash: ByteString? = null
        var data_: ByteString = ByteString.EMPTY
        // forEachTag drives the loop and returns the bytes of every tag handed to
        // readUnknownField; a repeated known tag simply overwrites the earlier value.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> image = ProtoAdapter.INT32.decode(reader)
            2 -> slot = ProtoAdapter.INT32.decode(reader)
            3 -> hash = ProtoAdapter.BYTES.decode(reader)
            4 -> data_ = ProtoAdapter.BYTES.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ProtoImage(
          image = image,
          slot = slot,
          hash = hash,
          data_ = data_,
          unknownFields = unknownFields
        )
      }

      // None of the fields is marked redacted, so redaction only drops unknownFields.
      override fun redact(`value`: ProtoImage): ProtoImage = ProtoImage(
        image = value.image,
        slot = value.slot,
        hash = value.hash,
        data_ = value.data_,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
