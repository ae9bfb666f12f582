/*
 * Decides whether a log call produces an entry. The config and the caller's flag must both be
 * enabled, and the build must be a debug build or allow release ordinary logging. The level must
 * also reach minLevel, and a null minLevel skips that check. Otherwise null is returned.
 */
package app.filelog;

import cn.evvevia.logging.AilyLogConfig;
import cn.evvevia.logging.AilyLogLevel;

public final class LogFilter {
    public final boolean debugBuild;

    public LogFilter(final boolean debugBuild) {
        this.debugBuild = debugBuild;
    }

    public PreparedLogEntry createEntry(AilyLogLevel level, String tag, String message, Throwable throwable, boolean enabled, AilyLogConfig config, AilyLogLevel minLevel) {
        if (config.getEnabled() && enabled) {
            if (this.debugBuild || config.getReleaseOrdinaryLogEnabled()) {
                return minLevel != null && !level.isAtLeast(minLevel) ? null : (new PreparedLogEntry(level, tag, message, throwable));
            }
        }
        return null;
    }

}
