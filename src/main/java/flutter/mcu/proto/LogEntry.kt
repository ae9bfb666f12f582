/*
 * Holds one log line and, through the companion ADAPTER, sizes, encodes and decodes it with Wire,
 * along with the Category and Level enums its fields use. Decoding starts from the defaults and
 * overwrites each field whose tag appears. Unrecognised tags are gathered into unknownFields,
 * which are written back after the known fields and also take part in equals and hashCode.
 * newBuilder throws, so values come only from the constructor, decode or redact.
 */
package flutter.mcu.proto

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * One transport log line, encoded as the ProtoLogMessage proto type. timestamp is in milliseconds
 * since the epoch. Every field is omitted at its proto3 default.
 */
public class LogEntry(
  public val message: String = "",
  public val category: Category = Category.TRANSPORT,
  public val level: Level = Level.DEBUG,
  public val timestamp: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<LogEntry, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is LogEntry) return false
    // Unknown bytes count, so two entries with the same four fields but different extra bytes are
    // not equal.
    if (unknownFields != other.unknownFields) return false
    if (message != other.message) return false
    if (category != other.category) return false
    if (level != other.level) return false
    if (timestamp != other.timestamp) return false
    return true
  }

  override fun hashCode(): Int {
    // The base class caches the hash, and 0 means not yet computed, so a hash that works out to
    // exactly 0 is recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + message.hashCode()
      result = result * 37 + category.hashCode()
      result = result * 37 + level.hashCode()
      result = result * 37 + timestamp.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Only the message goes through sanitize; the enums and the timestamp print as they are.
    result += """message=${sanitize(message)}"""
    result += """category=$category"""
    result += """level=$level"""
    result += """timestamp=$timestamp"""
    // A default entry prints as ProtoLogMessage{message=, category=TRANSPORT, level=DEBUG,
    // timestamp=0}.
    return result.joinToString(prefix = "ProtoLogMessage{", separator = ", ", postfix = "}")
  }

  public companion object {
    /**
     * Registered under the ProtoLogMessage type URL in flutter_mcu.proto, so the proto type name
     * differs from the Kotlin class name.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<LogEntry> = object : ProtoAdapter<LogEntry>(
      FieldEncoding.LENGTH_DELIMITED,
      LogEntry::class,
      "type.googleapis.com/ProtoLogMessage",
      Syntax.PROTO_3,
      null,
      "flutter_mcu.proto"
    ) {
      // Example: message "hi" and timestamp 5, other fields at default: a tag byte, a length byte
      // and 2 text bytes for field 1, then a tag byte and a one-byte varint for field 4, which
      // gives 6 bytes.
      override fun encodedSize(`value`: LogEntry): Int {
        var size = value.unknownFields.size
        if (value.message != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.message)
        if (value.category != Category.TRANSPORT) size += Category.ADAPTER.encodedSizeWithTag(2,
            value.category)
        if (value.level != Level.DEBUG) size += Level.ADAPTER.encodedSizeWithTag(3, value.level)
        // Under INT64, a negative timestamp costs ten varint bytes.
        if (value.timestamp != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4, value.timestamp)
        return size
      }

      // Writes the fields in tag order with the unknown bytes last, using the same skip rules as
      // encodedSize, so both agree on the length.
      override fun encode(writer: ProtoWriter, `value`: LogEntry) {
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.message)
        if (value.category != Category.TRANSPORT) Category.ADAPTER.encodeWithTag(writer, 2, value.category)
        if (value.level != Level.DEBUG) Level.ADAPTER.encodeWithTag(writer, 3, value.level)
        if (value.timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.timestamp)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so writing the unknown bytes first and
      // then tags 4 down to 1 gives the same bytes as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: LogEntry) {
        writer.writeBytes(value.unknownFields)
        if (value.timestamp != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.timestamp)
        if (value.level != Level.DEBUG) Level.ADAPTER.encodeWithTag(writer, 3, value.level)
        if (value.category != Category.TRANSPORT) Category.ADAPTER.encodeWithTag(writer, 2, value.category)
        if (value.message != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.message)
      }

      // A tag that appears twice is simply overwritten, so the last value read wins.
      override fun decode(reader: ProtoReader): LogEntry {
        var message: String = ""
        var category: Category = Category.TRANSPORT
        var level: Level = Level.DEBUG
        var timestamp: Long = 0L
        // An enum number this side does not know is kept among the unknown fields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> message = ProtoAdapter.STRING.decode(reader)
            2 -> try {
              category = Category.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            3 -> try {
              level = Level.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> timestamp = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return LogEntry(
          message = message,
          category = category,
          level = level,
          timestamp = timestamp,
          unknownFields = unknownFields
        )
      }

      // No field is marked as redacted, so this copy drops only the unknown fields.
      override fun redact(`value`: LogEntry): LogEntry = LogEntry(
        message = value.message,
        category = value.category,
        level = value.level,
        timestamp = value.timestamp,
        unknownFields = ByteString.EMPTY
      )
    }
  }

  /**
   * Proto numbers 0 to 9; fromValue returns null for any other number, which the adapter reports
   * as EnumConstantNotFoundException during decode.
   */
  public enum class Category(
    override val `value`: Int,
  ) : WireEnum {
    TRANSPORT(0),
    CONFIG(1),
    CRASH(2),
    DEFAULT(3),
    FS(4),
    IMAGE(5),
    LOG(6),
    RUN_TEST(7),
    STATS(8),
    DFU(9),
    ;

    public companion object {
      /**
       * TRANSPORT, number 0, is the default, so it is never written on the wire.
       */
      @JvmField
      public val ADAPTER: ProtoAdapter<Category> = object : EnumAdapter<Category>(
        Category::class,
        Syntax.PROTO_3,
        Category.TRANSPORT
      ) {
        override fun fromValue(`value`: Int): Category? = Category.fromValue(`value`)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): Category? = entries.firstOrNull { it.value == `value` }
    }
  }

  /**
   * Example: decoding number 9 under tag 3 matches no entry, so level stays DEBUG and the 9 is
   * kept in unknownFields under tag 3.
   */
  public enum class Level(
    override val `value`: Int,
  ) : WireEnum {
    DEBUG(0),
    VERBOSE(1),
    INFO(2),
    APPLICATION(3),
    WARNING(4),
    ERROR(5),
    ;

    public companion object {
      @JvmField
      public val ADAPTER: ProtoAdapter<Level> = object : EnumAdapter<Level>(
        Level::class,
        Syntax.PROTO_3,
        Level.DEBUG
      ) {
        override fun fromValue(`value`: Int): Level? = Level.fromValue(`value`)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): Level? = entries.firstOrNull { it.value == `value` }
    }
  }
}
