// Stand-in for the Flutter engine's MessageCodec (io.flutter, not served).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Encoded messages are handed over with their position at their end, as the engine reads them. */
public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
