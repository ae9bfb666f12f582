/*
 * Checked exception that keeps the request it refers to and always uses the same fixed message.
 */
package app.ble.error;

import no.nordicsemi.android.ble.Request;

public final class InvalidRequestException extends Exception {
    public final Request request;

    public InvalidRequestException(Request request) {
        super("Invalid request");
        this.request = request;
    }
}
