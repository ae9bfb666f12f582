package payload;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import errors.ParseException;

/**
 * The value of a TLV entry: records of one type byte, one length byte and that many value bytes,
 * back to back.
 */
public final class TlvPayload {
    /** Each record's type and value, in order. */
    public final List<Pair<Integer, byte[]>> records;

    private TlvPayload(List<Pair<Integer, byte[]>> records) {
        this.records = Collections.unmodifiableList(records);
    }

    /**
     * @throws ParseException If the bytes are missing or a record runs past their end.
     */
    public static TlvPayload parse(byte[] bytes) throws ParseException {
        if (bytes == null) throw new ParseException("no payload");
        List<Pair<Integer, byte[]>> records = new ArrayList<>();
        int offset = 0;
        while (offset < bytes.length) {
            if (bytes.length - offset < 2) throw new ParseException("record header cut short at " + offset);
            int length = bytes[offset + 1] & 0xFF;
            if (bytes.length - offset - 2 < length) {
                throw new ParseException("record at " + offset + " needs " + length + " value bytes");
            }
            records.add(new Pair<>(bytes[offset] & 0xFF, Arrays.copyOfRange(bytes, offset + 2, offset + 2 + length)));
            offset += 2 + length;
        }
        return new TlvPayload(records);
    }
}
