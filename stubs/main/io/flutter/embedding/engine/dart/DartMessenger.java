// Stand-in for the Flutter engine's messenger (io.flutter, not served). It does the engine's part
// in-process: handlers registered here get what the Dart side sends (on the main looper, or on their
// background task queue), and what native code sends reaches the Dart side's handlers. Replies and
// messages to either side are delivered on the main looper, as the engine does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DartMessenger implements BinaryMessenger {
    private static final class Queue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "flutter-task-queue");
            thread.setDaemon(true);
            return thread;
        });
    }

    private static final class Registration {
        final BinaryMessageHandler handler;
        final Queue queue;

        Registration(BinaryMessageHandler handler, Queue queue) {
            this.handler = handler;
            this.queue = queue;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Registration> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private volatile boolean destroyed;

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        return new Queue();
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, new Registration(handler, (Queue) taskQueue));
        }
    }

    /** Native code sends to the Dart side; a reply, if the Dart side sends one, comes back on the main looper. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        ByteBuffer sent = transmit(message);
        main.post(() -> {
            BinaryMessageHandler dart = destroyed ? null : dartHandlers.get(channel);
            if (dart == null) {
                if (callback != null) callback.reply(null);
                return;
            }
            dart.onMessage(sent, once(reply -> {
                if (callback != null) callback.reply(reply);
            }));
        });
    }

    /** The Dart side sends a message on a channel; the native handler's reply comes back on the main looper. */
    public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        ByteBuffer sent = transmit(message);
        Runnable dispatch = () -> {
            Registration registration = destroyed ? null : nativeHandlers.get(channel);
            if (registration == null) {
                main.post(() -> reply.reply(null));
                return;
            }
            Runnable handle = () -> registration.handler.onMessage(sent, once(reply));
            if (registration.queue != null) {
                registration.queue.executor.execute(handle);
            } else {
                handle.run();
            }
        };
        main.post(dispatch);
    }

    /** What native code sends on this channel reaches this Dart-side handler. */
    public void setDartHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    public void destroy() {
        destroyed = true;
        nativeHandlers.clear();
        dartHandlers.clear();
    }

    private BinaryReply once(BinaryReply target) {
        AtomicBoolean done = new AtomicBoolean();
        return reply -> {
            if (done.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
            ByteBuffer sent = transmit(reply);
            main.post(() -> target.reply(sent));
        };
    }

    /** The engine copies what lies before the buffer's position, as a sender leaves it after writing. */
    private static ByteBuffer transmit(ByteBuffer message) {
        if (message == null) return null;
        int size = message.position();
        ByteBuffer copy = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) copy.put(message.get(i));
        copy.flip();
        return copy;
    }
}
