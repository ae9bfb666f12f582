package app.ble.error;

import no.nordicsemi.android.ble.y2_2;

/**
 * Keeps the rejected request so a handler can tell which one failed.
 */
public final class InvalidRequestException extends Exception {
    public final y2_2 request;

    public InvalidRequestException(y2_2 request) {
        super("Invalid request");
        this.request = request;
    }
}
