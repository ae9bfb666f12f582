/*
 * Supplies a single int value on demand through one method.
 */
package app.value;

public interface ValueProvider {
    int getValue();
}
