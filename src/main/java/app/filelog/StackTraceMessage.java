/*
 * Throwable that holds stack-trace text already formatted. It captures no stack or suppressed
 * list, prints the text unchanged to a PrintWriter, and returns it with trailing whitespace
 * trimmed from toString.
 */
package app.filelog;

import java.io.PrintWriter;

import kotlin.text.StringsKt;

public final class StackTraceMessage extends Throwable {
    public final String message;

    public StackTraceMessage(final String message) {
        super(null, null, false, false);
        this.message = message;
    }

    @Override
    public void printStackTrace(final PrintWriter writer) {
        writer.print(this.message);
    }

    @Override
    public String toString() {
        return StringsKt.trimEnd(this.message).toString();
    }

}
