package errors;

/** Bytes that do not hold a well-formed TLV payload. */
public class ParseException2 extends Exception {
    public ParseException2(String message) {
        super(message);
    }
}
