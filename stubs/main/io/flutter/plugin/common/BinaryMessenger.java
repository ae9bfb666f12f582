// Stand-in for the Flutter engine's BinaryMessenger (io.flutter, not served): the members this app calls.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** A queue whose handlers run one at a time off the main thread. */
    interface TaskQueue {}

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    TaskQueue makeBackgroundTaskQueue();

    default void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    void send(String channel, ByteBuffer message, BinaryReply callback);

    default void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);
}
