/*
 * Holds the arguments of an update-with-image call as a proto3 message: a device uuid, an ordered
 * list of ProtoImage and an optional ProtoConfiguration. The companion ADAPTER encodes them as
 * fields 1, 2 and 3 in both writer directions and sizes them with the same conditions. Decode
 * appends each tag-2 record to the list, and redact redacts every image and the configuration.
 * Unknown fields are carried through decode and encode but removed by redact.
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

/**
 * There are no defaults here, so every argument, including unknownFields, must be passed. When
 * fields are absent, decode gives "", an empty list and null.
 */
class ProtoUpdateWithImageCallArguments(
    val deviceUuid: String,
    images: List<ProtoImage>,
    val configuration: ProtoConfiguration?,
    unknownFields: ByteString,
) : Message<ProtoUpdateWithImageCallArguments, Nothing>(ADAPTER, unknownFields) {
    /**
     * The list passed in, such as the mutable list that decode fills, is exposed only through the
     * result of immutableCopyOf.
     */
    val images: List<ProtoImage> = immutableCopyOf("images", images)

    // Builders are not generated for this message.
    override fun newBuilder(): Nothing = throw UnsupportedOperationException("Builders are not supported")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ProtoUpdateWithImageCallArguments) return false
        if (unknownFields != other.unknownFields) return false
        if (deviceUuid != other.deviceUuid) return false
        // List equality goes element by element in order, so the same images in another order make
        // two messages unequal.
        if (images != other.images) return false
        if (configuration != other.configuration) return false
        return true
    }

    override fun hashCode(): Int {
        // cached in the base class after the first computation
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + deviceUuid.hashCode()
            result = result * 37 + images.hashCode()
            result = result * 37 + (configuration?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """device_uuid=${sanitize(deviceUuid)}"""
        // deviceUuid is always printed, under its proto name device_uuid. images appears only when
        // non-empty and configuration only when non-null.
        if (images.isNotEmpty()) result += """images=$images"""
        if (configuration != null) result += """configuration=$configuration"""
        return result.joinToString(prefix = "ProtoUpdateWithImageCallArguments{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ProtoUpdateWithImageCallArguments> = object : ProtoAdapter<ProtoUpdateWithImageCallArguments>(
            FieldEncoding.LENGTH_DELIMITED,
            ProtoUpdateWithImageCallArguments::class,
            "type.googleapis.com/ProtoUpdateWithImageCallArguments",
            Syntax.PROTO_3,
            null,
            "flutter_mcu.proto"
        ) {
            override fun encode(writer: ProtoWriter, `value`: ProtoUpdateWithImageCallArguments) {
                if (`value`.deviceUuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, `value`.deviceUuid)
                // No emptiness check is needed here. The repeated adapter writes one tag-2 record
                // per image, so an empty list writes nothing and two images write two records in
                // list order.
                ProtoImage.ADAPTER.asRepeated().encodeWithTag(writer, 2, `value`.images)
                if (`value`.configuration != null) ProtoConfiguration.ADAPTER.encodeWithTag(writer, 3, `value`.configuration)
                writer.writeBytes(value.unknownFields)
            }

            // writes the fields from last to first
            override fun encode(writer: ReverseProtoWriter, `value`: ProtoUpdateWithImageCallArguments) {
                // This is the exact reverse of the forward encode: unknown fields first, then fields 3, 2 and 1.
                writer.writeBytes(value.unknownFields)
                if (`value`.configuration != null) ProtoConfiguration.ADAPTER.encodeWithTag(writer, 3, `value`.configuration)
                // This sits between field 3 and field 1 so that, read forward, the images still
                // fall between deviceUuid and configuration.
                ProtoImage.ADAPTER.asRepeated().encodeWithTag(writer, 2, `value`.images)
                if (`value`.deviceUuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, `value`.deviceUuid)
            }

            override fun encodedSize(`value`: ProtoUpdateWithImageCallArguments): Int {
                var size = `value`.unknownFields.size
                // An empty deviceUuid adds nothing, mirroring the check in encode.
                if (`value`.deviceUuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, `value`.deviceUuid)
                // This must use the same conditions as the forward encode, so the size matches the written bytes.
                size += ProtoImage.ADAPTER.asRepeated().encodedSizeWithTag(2, `value`.images)
                if (`value`.configuration != null) size += ProtoConfiguration.ADAPTER.encodedSizeWithTag(3, `value`.configuration)
                return size
            }

            override fun decode(reader: ProtoReader): ProtoUpdateWithImageCallArguments {
                var deviceUuid: String = ""
                // Images collect here as tag-2 records arrive. Records of field 2 may be
                // interleaved with other fields and are still appended in the order read.
                val images = mutableListOf<ProtoImage>()
                var configuration: ProtoConfiguration? = null
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> deviceUuid = ProtoAdapter.STRING.decode(reader)
                        // Each record holds one image, so a repeated tag 2 adds to the list
                        // instead of replacing the earlier value as tags 1 and 3 do.
                        2 -> images.add(ProtoImage.ADAPTER.decode(reader))
                        3 -> configuration = ProtoConfiguration.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // unknownFields is taken only after the loop, using the token from beginMessage,
                // so it holds every unrecognized tag seen.
                return ProtoUpdateWithImageCallArguments(
                    deviceUuid = deviceUuid,
                    images = images,
                    configuration = configuration,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // redactElements runs ProtoImage.ADAPTER.redact on each image, keeping list order,
            // while deviceUuid passes through unchanged.
            override fun redact(`value`: ProtoUpdateWithImageCallArguments): ProtoUpdateWithImageCallArguments =
                ProtoUpdateWithImageCallArguments(
                    deviceUuid = `value`.deviceUuid,
                    images = `value`.images.redactElements(ProtoImage.ADAPTER),
                    configuration = `value`.configuration?.let(ProtoConfiguration.ADAPTER::redact),
                    unknownFields = ByteString.EMPTY
                )
        }
    }
}
