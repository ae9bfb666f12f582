/*
 * Carries one step of a stream about update state changes as a proto3 message: a uuid, a done
 * flag, an optional ProtoError and an optional ProtoUpdateStateChanges. The companion ADAPTER does
 * all the wire work. Encode and encodedSize skip fields at their defaults, decode rebuilds the
 * message from tags 1 to 4 and keeps the rest as unknownFields, and redact redacts the two nested
 * messages. Instances are immutable, so the hash is computed once and kept.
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
 * The defaults match what decode yields for absent fields, so decoding empty input gives an
 * instance equal to ProtoUpdateStateChangesStreamArg().
 */
class ProtoUpdateStateChangesStreamArg(
    val uuid: String = "",
    val done: Boolean = false,
    val error: ProtoError? = null,
    val updateStateChanges: ProtoUpdateStateChanges? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProtoUpdateStateChangesStreamArg, Nothing>(ADAPTER, unknownFields) {
    // Builders are not generated for this message.
    override fun newBuilder(): Nothing = throw UnsupportedOperationException("Builders are not supported")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ProtoUpdateStateChangesStreamArg) return false
        // Unknown fields take part in equality, so two messages with the same four fields but
        // different unrecognized bytes are not equal.
        if (unknownFields != other.unknownFields) return false
        if (uuid != other.uuid) return false
        if (done != other.done) return false
        if (error != other.error) return false
        if (updateStateChanges != other.updateStateChanges) return false
        return true
    }

    override fun hashCode(): Int {
        // cached in the base class after the first computation
        var result = super.hashCode
        // Zero in the cache means not yet computed, so a message whose hash really works out to 0
        // is recomputed on each call, with the same result.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + uuid.hashCode()
            result = result * 37 + done.hashCode()
            result = result * 37 + (error?.hashCode() ?: 0)
            result = result * 37 + (updateStateChanges?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // uuid and done are always listed, even at their defaults, while the nested messages
        // appear only when set; the uuid text goes through sanitize.
        result += """uuid=${sanitize(uuid)}"""
        result += """done=$done"""
        if (error != null) result += """error=$error"""
        if (updateStateChanges != null) result += """updateStateChanges=$updateStateChanges"""
        return result.joinToString(prefix = "ProtoUpdateStateChangesStreamArg{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ProtoUpdateStateChangesStreamArg> = object : ProtoAdapter<ProtoUpdateStateChangesStreamArg>(
            FieldEncoding.LENGTH_DELIMITED,
            ProtoUpdateStateChangesStreamArg::class,
            "type.googleapis.com/ProtoUpdateStateChangesStreamArg",
            Syntax.PROTO_3,
            null,
            "flutter_mcu.proto"
        ) {
            // The conditions here must match those in encodedSize, or the computed size disagrees with the
            // bytes written.
            override fun encode(writer: ProtoWriter, `value`: ProtoUpdateStateChangesStreamArg) {
                // Proto3 leaves default scalars off the wire, and decode restores the same
                // defaults. For uuid = "abc" this writes key byte 10 (field 1, length-delimited),
                // length 3 and three bytes, 5 bytes in all.
                if (`value`.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, `value`.uuid)
                // done = true writes key byte 16 (field 2, varint) and value 1, which is 2 bytes.
                if (`value`.done != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, `value`.done)
                if (`value`.error != null) ProtoError.ADAPTER.encodeWithTag(writer, 3, `value`.error)
                if (`value`.updateStateChanges != null) ProtoUpdateStateChanges.ADAPTER.encodeWithTag(writer, 4, `value`.updateStateChanges)
                // Unknown fields kept from decoding are written back after the known ones, so
                // re-encoding a decoded message keeps data this class does not understand.
                writer.writeBytes(value.unknownFields)
            }

            // writes the fields from last to first
            override fun encode(writer: ReverseProtoWriter, `value`: ProtoUpdateStateChangesStreamArg) {
                // This is the exact reverse of the forward encode. Unknown fields come first here because the forward encode writes
                // them last.
                writer.writeBytes(value.unknownFields)
                // ReverseProtoWriter fills from the end, so writing field 4 first still places it
                // after fields 1 to 3 in the output, as in the forward encode.
                if (`value`.updateStateChanges != null) ProtoUpdateStateChanges.ADAPTER.encodeWithTag(writer, 4, `value`.updateStateChanges)
                if (`value`.error != null) ProtoError.ADAPTER.encodeWithTag(writer, 3, `value`.error)
                if (`value`.done != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, `value`.done)
                if (`value`.uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, `value`.uuid)
            }

            override fun encodedSize(`value`: ProtoUpdateStateChangesStreamArg): Int {
                // Starts from the raw unknown bytes. For uuid = "abc" and done = true with no
                // nested messages, the result is 0 + 5 + 2 = 7.
                var size = `value`.unknownFields.size
                if (`value`.uuid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, `value`.uuid)
                if (`value`.done != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, `value`.done)
                if (`value`.error != null) size += ProtoError.ADAPTER.encodedSizeWithTag(3, `value`.error)
                if (`value`.updateStateChanges != null) size += ProtoUpdateStateChanges.ADAPTER.encodedSizeWithTag(4, `value`.updateStateChanges)
                return size
            }

            // A field that repeats in the input keeps its last value. Field numbers other than 1
            // to 4 go to reader.readUnknownField, and -1 ends the loop.
            override fun decode(reader: ProtoReader): ProtoUpdateStateChangesStreamArg {
                var uuid: String = ""
                var done: Boolean = false
                var error: ProtoError? = null
                var updateStateChanges: ProtoUpdateStateChanges? = null
                // The token pairs beginMessage with endMessageAndGetUnknownFields, which returns
                // the bytes readUnknownField collected in between.
                val token = reader.beginMessage()
                while (true) {
                    when (val tag = reader.nextTag()) {
                        -1 -> break
                        1 -> uuid = ProtoAdapter.STRING.decode(reader)
                        2 -> done = ProtoAdapter.BOOL.decode(reader)
                        3 -> error = ProtoError.ADAPTER.decode(reader)
                        4 -> updateStateChanges = ProtoUpdateStateChanges.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ProtoUpdateStateChangesStreamArg(
                    uuid = uuid,
                    done = done,
                    error = error,
                    updateStateChanges = updateStateChanges,
                    unknownFields = reader.endMessageAndGetUnknownFields(token)
                )
            }

            // Keeps uuid and done as they are, hands each non-null nested message to its own
            // adapter's redact, leaves nulls as null and drops all unknown fields.
            override fun redact(`value`: ProtoUpdateStateChangesStreamArg): ProtoUpdateStateChangesStreamArg =
                ProtoUpdateStateChangesStreamArg(
                    uuid = `value`.uuid,
                    done = `value`.done,
                    error = `value`.error?.let(ProtoError.ADAPTER::redact),
                    updateStateChanges = `value`.updateStateChanges?.let(ProtoUpdateStateChanges.ADAPTER::redact),
                    unknownFields = ByteString.EMPTY
                )
        }
    }
}
