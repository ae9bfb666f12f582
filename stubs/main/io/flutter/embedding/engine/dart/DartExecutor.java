// Stand-in for the Flutter engine's DartExecutor (io.flutter, not served): holds the engine's messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
    private final DartMessenger messenger = new DartMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    /** The engine's side of the messenger, where the Dart side sends and listens. */
    public DartMessenger getDartMessenger() {
        return messenger;
    }

    public void destroy() {
        messenger.destroy();
    }
}
