package flutter.mcu.proto

import app.value.d_2
import app.value.i_2
import app.value.k_2
import app.value.m_2
import app.value.n_2
import app.value.p_2
import app.value.q_2
import j5.b_2
import s6.e_2

/**
 * There are no defaults here, so every argument, including unknownFields, must be passed. When
 * fields are absent, b decodes to "", an empty list and null.
 */
class ProtoUpdateWithImageCallArguments(
    val deviceUuid: String,
    images: List<ProtoImage>,
    val configuration: ProtoConfiguration?,
    unknownFields: e_2,
) : i_2<ProtoUpdateWithImageCallArguments>(ADAPTER, unknownFields) {
    val images: List<ProtoImage> = b_2.a("images", images)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ProtoUpdateWithImageCallArguments) return false
        val unknownFields = b()
        if (unknownFields != other.b()) return false
        if (deviceUuid != other.deviceUuid) return false
        // Lists are compared in order, so the same images in a different order are not equal.
        if (images != other.images) return false
        if (configuration != other.configuration) return false
        return true
    }

    override fun hashCode(): Int {
        // cached in the base class after the first computation
        var result = super.c
        // Zero means "not yet computed", so a real hash of 0 is recomputed on each call.
        if (result == 0) {
            result = b().hashCode()
            result = result * 37 + deviceUuid.hashCode()
            result = result * 37 + images.hashCode()
            result = result * 37 + (configuration?.hashCode() ?: 0)
            super.c = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """device_uuid=${b_2.b(deviceUuid)}"""
        // images is shown only when non-empty, while device_uuid is always shown.
        if (images.isNotEmpty()) result += """images=$images"""
        if (configuration != null) result += """configuration=$configuration"""
        return result.joinToString(prefix = "ProtoUpdateWithImageCallArguments{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: k_2<ProtoUpdateWithImageCallArguments> = object : k_2<ProtoUpdateWithImageCallArguments>(
            d_2.LENGTH_DELIMITED,
            ProtoUpdateWithImageCallArguments::class,
            "type.googleapis.com/ProtoUpdateWithImageCallArguments",
            q_2.PROTO_3,
            null,
            "flutter_mcu.proto"
        ) {
            override fun e(writer: n_2, `value`: ProtoUpdateWithImageCallArguments) {
                if (`value`.deviceUuid != "") k_2.J.i(writer, 1, `value`.deviceUuid)
                // Unlike deviceUuid and configuration, images has no emptiness check, so the list
                // adapter is called whatever the size.
                ProtoImage.ADAPTER.a().i(writer, 2, `value`.images)
                if (`value`.configuration != null) ProtoConfiguration.ADAPTER.i(writer, 3, `value`.configuration)
                writer.a(value.b())
            }

            // writes the fields from last to first
            override fun f(writer: p_2, `value`: ProtoUpdateWithImageCallArguments) {
                // This is the exact reverse of e: unknown fields first, then fields 3, 2 and 1.
                writer.f(value.b())
                if (`value`.configuration != null) ProtoConfiguration.ADAPTER.j(writer, 3, `value`.configuration)
                ProtoImage.ADAPTER.a().j(writer, 2, `value`.images)
                if (`value`.deviceUuid != "") k_2.J.j(writer, 1, `value`.deviceUuid)
            }

            override fun k(`value`: ProtoUpdateWithImageCallArguments): Int {
                var size = `value`.b().r()
                if (`value`.deviceUuid != "") size += k_2.J.l(1, `value`.deviceUuid)
                // This must use the same conditions as e, so the size matches the written bytes.
                size += ProtoImage.ADAPTER.a().l(2, `value`.images)
                if (`value`.configuration != null) size += ProtoConfiguration.ADAPTER.l(3, `value`.configuration)
                return size
            }

            override fun b(reader: m_2): ProtoUpdateWithImageCallArguments {
                var deviceUuid: String = ""
                val images = mutableListOf<ProtoImage>()
                var configuration: ProtoConfiguration? = null
                val unknownFields = reader.d()
                while (true) {
                    when (val tag = reader.g()) {
                        -1 -> break
                        1 -> deviceUuid = k_2.J.b(reader)
                        // Each field-2 entry is appended in arrival order. A repeated deviceUuid
                        // or configuration keeps its last value.
                        2 -> images.add(ProtoImage.ADAPTER.b(reader))
                        3 -> configuration = ProtoConfiguration.ADAPTER.b(reader)
                        else -> reader.m(tag)
                    }
                }
                return ProtoUpdateWithImageCallArguments(
                    deviceUuid = deviceUuid,
                    images = images,
                    configuration = configuration,
                    unknownFields = reader.e(unknownFields)
                )
            }
        }
    }
}
