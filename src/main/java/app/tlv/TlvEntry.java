package app.tlv;

import errors.ParseException;

import payload.TlvPayload;

/**TLV entry instance.
 */
public class TlvEntry {
    public final int version; //always 1

    public final int type;    //entry type

    //payload
    public final TlvPayload payload; //payload instance

    /**Constructor for parsing from binary data.
     *
     * @param bytes Binary payload data bytes.
     * @throws ParseException If the payload cannot be parsed.
     */
    public TlvEntry(byte[] bytes) throws ParseException {
        // Entries built from bytes alone always get type 0, so removeType(0) also drops them.
        this.type      = 0;
        this.version   = 1;
        // If parsing throws, no entry is created, so a list never holds a half-built entry.
        this.payload   = TlvPayload.parse(bytes);
    }

    /**Constructor for creating a TLV instance.
     *
     * @param type The type of TLV object.
     * @param bytes The binary payload data bytes.
     * @throws ParseException If the payload cannot be parsed.
     */
    public TlvEntry(int type, byte[] bytes) throws ParseException {
        this.type      = type;
        this.version   = 1;
        this.payload   = TlvPayload.parse(bytes);
    }
}
