package app.ble.error;

import no.nordicsemi.android.ble.y2_2;

public final class RequestFailedException extends Exception {
    public final y2_2 request;
    public final int status;

    /**
     * The status is stored in the field and also embedded in the message text.
     */
    public RequestFailedException(y2_2 request, int status) {
        super("Request failed with status " + status);
        this.request = request;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
