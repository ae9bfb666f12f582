/*
 * Checked exception that holds the failed request and its numeric status, and puts the status into
 * the message text.
 */
package app.ble.error;

import no.nordicsemi.android.ble.Request;

public final class RequestFailedException extends Exception {
    public final Request request;
    public final int status;

    public RequestFailedException(Request request, int status) {
        super("Request failed with status " + status);
        this.request = request;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
