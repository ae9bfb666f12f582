/*
 * Masks sensitive parts of a log string in four passes: bearer tokens, then the value after each
 * key in sensitiveKeys, then MAC addresses, then storage-like paths. The patterns are static and
 * INSTANCE keeps no state of its own.
 */
package cn.evvevia.logging;

import java.util.Iterator;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import org.jetbrains.annotations.NotNull;

public final class DefaultLogRedactor implements LogRedactor {
    public static final DefaultLogRedactor INSTANCE = new DefaultLogRedactor();

    /**
     * Case-insensitive: "Authorization: Bearer ab.c=" becomes "Authorization: Bearer ***", because
     * the token run covers letters, digits and ._~+/=-.
     */
    public static final Regex bearerTokenPattern = new Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]+");

    /**
     * Only colon-separated six-octet addresses match, and group 1 captures only the last octet,
     * which maskMacAddress keeps.
     */
    public static final Regex macAddressPattern = new Regex("(?i)\\b[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:([0-9A-F]{2})\\b");

    public static final Regex pathPattern = new Regex("(?i)(?:/storage|/data|/sdcard|/mnt)/(?:[^\\s,;]+)");

    public static final Set<String> sensitiveKeys = SetsKt.setOf("token", "access_token", "access-token", "refresh_token", "refresh-token", "password", "passwd", "secret", "api_key", "api-key", "device_id", "device-id", "serial", "serialnumber");

    /**
     * Appends *** to group 1 and drops group 2, so "password=abc" becomes "password=***".
     */
    public static final CharSequence maskKeyValue(MatchResult it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getGroupValues().get(1) + "***";
    }

    public static final CharSequence maskMacAddress(MatchResult it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return "**:**:**:**:**:" + it.getGroupValues().get(1);
    }

    @Override
    @NotNull
    public String redact(@NotNull String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        String redacted = bearerTokenPattern.replace(input, "Bearer ***");
        Iterator < String > iterator = sensitiveKeys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keeps the key and separator, masks the value that follows it
            Regex keyPattern = new Regex("(?i)(\\b" + Regex.Companion.escape(key) + "\\b(?:[\"']?\\s*[:=]\\s*[\"']?))([^&\\s,\"'}]+)");
            // A new key pattern is built for each key on every call. A value ends at &,
            // whitespace, a comma, a quote or }, so "token=ab12&x=1" becomes "token=***&x=1".
            redacted = keyPattern.replace(redacted, DefaultLogRedactor::maskKeyValue);
        }
        String macMasked = macAddressPattern.replace(redacted, DefaultLogRedactor::maskMacAddress);
        // Anything starting with /storage, /data, /sdcard or /mnt, up to whitespace, a comma or a
        // semicolon, becomes <path>.
        return pathPattern.replace(macMasked, "<path>");
    }
}
