/*
 * Single-method sink that receives log entries one at a time.
 */
package cn.evvevia.logging;

import org.jetbrains.annotations.NotNull;

public interface LogSink {
    void log(@NotNull AilyLogEntry entry);
}
