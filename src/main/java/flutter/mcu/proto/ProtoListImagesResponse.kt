/*
 * Holds one response made of a uuid, an existing flag and an ordered list of ProtoImageSlot
 * entries, and converts it to and from proto3 bytes through the ADAPTER singleton. decode reads
 * tags 1 to 3 into a new instance, and encode writes them back. encodedSize must skip exactly the
 * defaults that encode skips, so the size it computes matches the bytes written. Bytes for
 * unrecognised tags are kept in unknownFields and written after the known fields.
 */
package flutter.mcu.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

class ProtoListImagesResponse constructor(
  val uuid: String = "",
  val existing: Boolean = false,
  images: List<ProtoImageSlot> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProtoListImagesResponse, Nothing>(ADAPTER, unknownFields) {
  val images: List<ProtoImageSlot> = immutableCopyOf("images", images)

  /**
   * The second type argument of Message is Nothing, so there is no builder and any call fails with
   * AssertionError; build changed copies with the constructor and named arguments.
   */
  override fun newBuilder() = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoListImagesResponse) return false
    // Equality includes unknownFields, so two responses with identical uuid, existing and images
    // still differ when one carries extra unrecognised bytes.
    if (unknownFields != other.unknownFields) return false
    if (uuid != other.uuid) return false
    if (existing != other.existing) return false
    if (images != other.images) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class field, and 0 means not yet computed, so a message whose
    // hash really is 0 is recomputed on every call. Each step multiplies by 37 and adds the next
    // field: a running 1 followed by a field hash of 5 gives 42.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + uuid.hashCode()
      result = result * 37 + existing.hashCode()
      result = result * 37 + images.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """uuid=${sanitize(uuid)}"""
    result += """existing=$existing"""
    if (images.isNotEmpty()) result += """images=$images"""
    return result.joinToString(prefix = "ProtoListImagesResponse{", separator = ", ", postfix =
        "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ProtoListImagesResponse> = object : ProtoAdapter<ProtoListImagesResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ProtoListImagesResponse::class, 
      "type.googleapis.com/ProtoListImagesResponse", 
      PROTO_3, 
      null, 
      "flutter_mcu.proto"
    ) {
      override fun encodedSize(value: ProtoListImagesResponse): Int {
        var size = value.unknownFields.size
        // Proto3 leaves default values off the wire, so an empty uuid or a false flag adds
        // nothing. A uuid of "ab" adds 4 bytes: a key, a length and two characters.
        if (value.uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.uuid)
        if (value.existing != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.existing)
        size += ProtoImageSlot.ADAPTER.asRepeated().encodedSizeWithTag(3, value.images)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ProtoListImagesResponse) {
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
        if (value.existing != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.existing)
        ProtoImageSlot.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.images)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: ProtoListImagesResponse) {
        // The reverse writer fills its buffer from the end, so unknownFields and then the fields
        // in descending tag order are written here to produce the same byte order as the forward
        // encode.
        writer.writeBytes(value.unknownFields)
        ProtoImageSlot.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.images)
        if (value.existing != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.existing)
        if (value.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.uuid)
      }

      override fun decode(reader: ProtoReader): ProtoListImagesResponse {
        var uuid: String = ""
        var existing: Boolean = false
        val images = mutableListOf<ProtoImageSlot>()
        // A repeated tag 1 or 2 keeps the last value seen. Each tag 3 appends, so images keep
        // their wire order.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> uuid = ProtoAdapter.STRING.decode(reader)
            2 -> existing = ProtoAdapter.BOOL.decode(reader)
            3 -> images.add(ProtoImageSlot.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return ProtoListImagesResponse(
          uuid = uuid,
          existing = existing,
          images = images,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are dropped; each image goes through its own adapter's redact.
      override fun redact(value: ProtoListImagesResponse): ProtoListImagesResponse =
          ProtoListImagesResponse(
        uuid = value.uuid,
        existing = value.existing,
        images = value.images.redactElements(ProtoImageSlot.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
