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
 * Absent fields take the proto3 defaults given here: empty uuid, false done, null error and
 * updateStateChanges. The adapter omits exactly these values on write and starts from them on
 * read.
 */
class ProtoUpdateStateChangesStreamArg(
    val uuid: String = "",
    val done: Boolean = false,
    val error: ProtoError? = null,
    val updateStateChanges: ProtoUpdateStateChanges? = null,
    unknownFields: e_2 = e_2.e,
) : i_2<ProtoUpdateStateChangesStreamArg>(ADAPTER, unknownFields) {
    /**
     * Unknown fields count too, so two messages with equal declared fields but different unknown
     * fields are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ProtoUpdateStateChangesStreamArg) return false
        val unknownFields = b()
        if (unknownFields != other.b()) return false
        if (uuid != other.uuid) return false
        if (done != other.done) return false
        if (error != other.error) return false
        if (updateStateChanges != other.updateStateChanges) return false
        return true
    }

    override fun hashCode(): Int {
        // cached in the base class after the first computation
        var result = super.c
        // Zero means "not yet computed", so a hash that really comes out as 0 is recomputed on
        // every call.
        if (result == 0) {
            result = b().hashCode()
            result = result * 37 + uuid.hashCode()
            result = result * 37 + done.hashCode()
            result = result * 37 + (error?.hashCode() ?: 0)
            result = result * 37 + (updateStateChanges?.hashCode() ?: 0)
            super.c = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // uuid and done are always listed, even at their defaults; error and updateStateChanges
        // only when non-null.
        result += """uuid=${b_2.b(uuid)}"""
        result += """done=$done"""
        if (error != null) result += """error=$error"""
        if (updateStateChanges != null) result += """updateStateChanges=$updateStateChanges"""
        return result.joinToString(prefix = "ProtoUpdateStateChangesStreamArg{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: k_2<ProtoUpdateStateChangesStreamArg> = object : k_2<ProtoUpdateStateChangesStreamArg>(
            d_2.LENGTH_DELIMITED,
            ProtoUpdateStateChangesStreamArg::class,
            "type.googleapis.com/ProtoUpdateStateChangesStreamArg",
            q_2.PROTO_3,
            null,
            "flutter_mcu.proto"
        ) {
            // The conditions here must match those in k, or the computed size disagrees with the
            // bytes written.
            override fun e(writer: n_2, `value`: ProtoUpdateStateChangesStreamArg) {
                if (`value`.uuid != "") k_2.J.i(writer, 1, `value`.uuid)
                if (`value`.done != false) k_2.j.i(writer, 2, `value`.done)
                if (`value`.error != null) ProtoError.ADAPTER.i(writer, 3, `value`.error)
                if (`value`.updateStateChanges != null) ProtoUpdateStateChanges.ADAPTER.i(writer, 4, `value`.updateStateChanges)
                writer.a(value.b())
            }

            // writes the fields from last to first
            override fun f(writer: p_2, `value`: ProtoUpdateStateChangesStreamArg) {
                // This is the exact reverse of e. Unknown fields come first here because e writes
                // them last.
                writer.f(value.b())
                if (`value`.updateStateChanges != null) ProtoUpdateStateChanges.ADAPTER.j(writer, 4, `value`.updateStateChanges)
                if (`value`.error != null) ProtoError.ADAPTER.j(writer, 3, `value`.error)
                if (`value`.done != false) k_2.j.j(writer, 2, `value`.done)
                if (`value`.uuid != "") k_2.J.j(writer, 1, `value`.uuid)
            }

            override fun k(`value`: ProtoUpdateStateChangesStreamArg): Int {
                var size = `value`.b().r()
                if (`value`.uuid != "") size += k_2.J.l(1, `value`.uuid)
                if (`value`.done != false) size += k_2.j.l(2, `value`.done)
                if (`value`.error != null) size += ProtoError.ADAPTER.l(3, `value`.error)
                if (`value`.updateStateChanges != null) size += ProtoUpdateStateChanges.ADAPTER.l(4, `value`.updateStateChanges)
                return size
            }

            // A field that repeats in the input keeps its last value. Field numbers other than 1
            // to 4 go to reader.m, and -1 ends the loop.
            override fun b(reader: m_2): ProtoUpdateStateChangesStreamArg {
                var uuid: String = ""
                var done: Boolean = false
                var error: ProtoError? = null
                var updateStateChanges: ProtoUpdateStateChanges? = null
                val unknownFields = reader.d()
                while (true) {
                    when (val tag = reader.g()) {
                        -1 -> break
                        1 -> uuid = k_2.J.b(reader)
                        2 -> done = k_2.j.b(reader)
                        3 -> error = ProtoError.ADAPTER.b(reader)
                        4 -> updateStateChanges = ProtoUpdateStateChanges.ADAPTER.b(reader)
                        else -> reader.m(tag)
                    }
                }
                return ProtoUpdateStateChangesStreamArg(
                    uuid = uuid,
                    done = done,
                    error = error,
                    updateStateChanges = updateStateChanges,
                    unknownFields = reader.e(unknownFields)
                )
            }
        }
    }
}
