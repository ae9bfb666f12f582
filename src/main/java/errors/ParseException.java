package errors;

/** Bytes that do not hold a well-formed TLV payload. */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
