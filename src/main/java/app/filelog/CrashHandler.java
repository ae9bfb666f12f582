/*
 * Handles uncaught exceptions by running a crash callback, then handing the exception to the
 * previous handler. If there is no previous handler, or it is this handler, the process is killed
 * instead. The handling flag lets only the first crash invoke the callback; later crashes go
 * straight to the hand-off step. If the callback throws, the fallback callback receives that
 * failure, any error it raises is swallowed, and the hand-off still happens.
 */
package app.filelog;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final Function2<Thread, Throwable, Unit> crashCallback;
    public final Function1<Throwable, Unit> fallbackCallback;
    public final Function0<Unit> exitAction;
    public final AtomicBoolean handling = new AtomicBoolean(false);

    public CrashHandler(
            final Thread.UncaughtExceptionHandler defaultHandler,
            final Function2<Thread, Throwable, Unit> crashCallback,
            final Function1<Throwable, Unit> fallbackCallback
    ) {
        this.defaultHandler = defaultHandler;
        this.crashCallback = crashCallback;
        this.fallbackCallback = fallbackCallback;
        this.exitAction = CrashHandler::exitProcess;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        try {
            if (handling.compareAndSet(false, true)) {
                crashCallback.invoke(thread, throwable);
            }
        } catch (final Throwable fallbackFailure) {
            try {
                fallbackCallback.invoke(fallbackFailure);
            } catch (final Throwable ignored) {
            }
            // Checking against this avoids calling back into this same handler when it was
            // recorded as its own default.
            if (defaultHandler != null && defaultHandler != this) {
                defaultHandler.uncaughtException(thread, throwable);
            } else {
                exitAction.invoke();
            }
            return;
        }
        if (defaultHandler != null && defaultHandler != this) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            exitAction.invoke();
        }
    }

    //exitAction
    public static Unit exitProcess() {
        // Kills the process and, if that returns, exits with status 10. The final throw only
        // satisfies the return type.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }


}
