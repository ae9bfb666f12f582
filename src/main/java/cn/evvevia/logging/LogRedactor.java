/*
 * Contract for producing a masked copy of a log string. NONE returns its input unchanged, for
 * callers that need a redactor that alters nothing.
 */
package cn.evvevia.logging;

import org.jetbrains.annotations.NotNull;

public interface LogRedactor {
    @NotNull
    public static final Companion Companion = LogRedactor.Companion.INSTANCE;

    public static final LogRedactor NONE = input -> input;

    @NotNull
    String redact(@NotNull String str);

    public static final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }
}
