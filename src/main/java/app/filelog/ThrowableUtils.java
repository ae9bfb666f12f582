/*
 * Turns a throwable's printed stack trace into a string.
 */
package app.filelog;

import java.io.PrintWriter;
import java.io.StringWriter;

import kotlin.io.CloseableKt;

public abstract class ThrowableUtils {

    public static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        try {
            throwable.printStackTrace(printWriter);
        } catch (Throwable th) {
            // closeFinally closes the writer and attaches any close failure to th as a suppressed
            // exception before th is rethrown.
            CloseableKt.closeFinally(printWriter, th);
            throw th;
        }

        CloseableKt.closeFinally(printWriter, null);
        return stringWriter.toString();
    }
}
