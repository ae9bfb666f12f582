/*
 * Describes one image slot: image and slot numbers, an optional version string, a hash and five
 * status flags, with ADAPTER translating it to and from proto3 wire bytes. Every field except
 * version uses implicit presence, so 0, an empty hash and false are omitted on write and come back
 * as the same defaults on read; version alone is nullable and is written whenever non-null, even
 * if empty. encodedSize, both encode paths and decode must use the same tag for each field (1 to 9
 * in declaration order), or a round trip would put values into the wrong members. Unknown tags are
 * collected on decode and written after the known fields on encode.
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

public class ProtoImageSlot(
  public val image: Long = 0L,
  public val slot: Long = 0L,
  public val version: String? = null,
  public val hash: ByteString = ByteString.EMPTY,
  public val bootable: Boolean = false,
  public val pending: Boolean = false,
  public val confirmed: Boolean = false,
  public val active: Boolean = false,
  public val permanent: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProtoImageSlot, Nothing>(ADAPTER, unknownFields) {
  /**
   * The Nothing builder type means there is no builder, so calling this throws; copies are made by
   * calling the constructor with every field.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProtoImageSlot) return false
    // unknownFields take part in equality, so two slots with the same known values but different
    // extra tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (image != other.image) return false
    if (slot != other.slot) return false
    if (version != other.version) return false
    if (hash != other.hash) return false
    if (bootable != other.bootable) return false
    if (pending != other.pending) return false
    if (confirmed != other.confirmed) return false
    if (active != other.active) return false
    if (permanent != other.permanent) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Computed once and stored in the base class cache; the fields are mixed with a multiplier of
    // 37, and Int overflow simply wraps.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + image.hashCode()
      result = result * 37 + slot.hashCode()
      result = result * 37 + (version?.hashCode() ?: 0)
      result = result * 37 + hash.hashCode()
      result = result * 37 + bootable.hashCode()
      result = result * 37 + pending.hashCode()
      result = result * 37 + confirmed.hashCode()
      result = result * 37 + active.hashCode()
      result = result * 37 + permanent.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """image=$image"""
    result += """slot=$slot"""
    // version is listed only when non-null and is passed through sanitize; the ByteString hash is
    // printed with its own toString.
    if (version != null) result += """version=${sanitize(version)}"""
    result += """hash=$hash"""
    result += """bootable=$bootable"""
    result += """pending=$pending"""
    result += """confirmed=$confirmed"""
    result += """active=$active"""
    result += """permanent=$permanent"""
    return result.joinToString(prefix = "ProtoImageSlot{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ProtoImageSlot> = object : ProtoAdapter<ProtoImageSlot>(
      FieldEncoding.LENGTH_DELIMITED,
      ProtoImageSlot::class,
      "type.googleapis.com/ProtoImageSlot",
      Syntax.PROTO_3,
      null,
      "flutter_mcu.proto"
    ) {
      override fun encodedSize(`value`: ProtoImageSlot): Int {
        var size = value.unknownFields.size
        // INT64 values are varints, so slot = 1 costs 1 key byte plus 1 value byte, 2 in all,
        // while any negative value takes 10 value bytes, 11 in all.
        if (value.image != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1, value.image)
        if (value.slot != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.slot)
        // There is no presence check because encodedSizeWithTag adds nothing for null, while an
        // empty version still costs 2 bytes: a key and a zero length.
        size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.version)
        if (value.hash != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(4,
            value.hash)
        // Each set flag costs 2 bytes, since tags 5 to 9 fit in one key byte and true is one
        // varint byte, so a slot with only active and confirmed set adds 4 bytes on top of the
        // other fields.
        if (value.bootable != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.bootable)
        if (value.pending != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.pending)
        if (value.confirmed != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(7,
            value.confirmed)
        if (value.active != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(8, value.active)
        if (value.permanent != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(9,
            value.permanent)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ProtoImageSlot) {
        if (value.image != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.image)
        if (value.slot != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.slot)
        ProtoAdapter.STRING.encodeWithTag(writer, 3, value.version)
        if (value.hash != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.hash)
        if (value.bootable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.bootable)
        if (value.pending != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.pending)
        if (value.confirmed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.confirmed)
        if (value.active != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.active)
        if (value.permanent != false) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.permanent)
        writer.writeBytes(value.unknownFields)
      }

      // Mirrors the forward encode in reverse, unknownFields first and then tag 9 down to tag 1,
      // because the reverse writer prepends each write, so the finished bytes run from 1 to 9 and
      // then the unknown fields.
      override fun encode(writer: ReverseProtoWriter, `value`: ProtoImageSlot) {
        writer.writeBytes(value.unknownFields)
        if (value.permanent != false) ProtoAdapter.BOOL.encodeWithTag(writer, 9, value.permanent)
        if (value.active != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.active)
        if (value.confirmed != false) ProtoAdapter.BOOL.encodeWithTag(writer, 7, value.confirmed)
        if (value.pending != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.pending)
        if (value.bootable != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.bootable)
        if (value.hash != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 4, value.hash)
        ProtoAdapter.STRING.encodeWithTag(writer, 3, value.version)
        if (value.slot != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.slot)
        if (value.image != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.image)
      }

      override fun decode(reader: ProtoReader): ProtoImageSlot {
        var image: Long = 0L
        var slot: Long = 0L
        var version: String? = null
        var hash: ByteString = ByteString.EMPTY
        var bootable: Boolean = false
        var pending: Boolean = false
        var confirmed: Boolean = false
        var active: Boolean = false
        var permanent: Boolean = false
        // Each known tag overwrites its local default, so a tag seen twice keeps the last value
        // and an absent tag keeps the default; every other tag is skipped into unknownFields,
        // which forEachTag returns.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> image = ProtoAdapter.INT64.decode(reader)
            2 -> slot = ProtoAdapter.INT64.decode(reader)
            3 -> version = ProtoAdapter.STRING.decode(reader)
            4 -> hash = ProtoAdapter.BYTES.decode(reader)
            5 -> bootable = ProtoAdapter.BOOL.decode(reader)
            6 -> pending = ProtoAdapter.BOOL.decode(reader)
            7 -> confirmed = ProtoAdapter.BOOL.decode(reader)
            8 -> active = ProtoAdapter.BOOL.decode(reader)
            9 -> permanent = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ProtoImageSlot(
          image = image,
          slot = slot,
          version = version,
          hash = hash,
          bootable = bootable,
          pending = pending,
          confirmed = confirmed,
          active = active,
          permanent = permanent,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so the copy keeps every value and only discards
      // unknownFields.
      override fun redact(`value`: ProtoImageSlot): ProtoImageSlot = ProtoImageSlot(
        image = value.image,
        slot = value.slot,
        version = value.version,
        hash = value.hash,
        bootable = value.bootable,
        pending = value.pending,
        confirmed = value.confirmed,
        active = value.active,
        permanent = value.permanent,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
