/*
 * Empty abstract base for checked exceptions; it adds no state or behaviour.
 */
package app.ble.error;

public abstract class RequestException extends Exception {
}
