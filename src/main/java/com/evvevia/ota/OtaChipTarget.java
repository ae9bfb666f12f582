/*
 * Lists three OTA targets. Each holds a display label, a prepareCode and a triggerCode, a
 * lowercase apiKey and a versionIndex. getEntries returns a list built once from values().
 */
package com.evvevia.ota;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum OtaChipTarget {
    /**
     * Declaration order is not versionIndex order: MCU is 2, MAIN is 0 and WIFI is 1. Look targets
     * up by getVersionIndex, not by ordinal().
     */
    MCU("MCU", 0, 1, "mcu", 2),
    MAIN("\u4e3b\u63a7", 1, 2, "main", 0),
    /**
     * prepareCode values are 0, 1 and 4, not a contiguous range, so they cannot be derived from
     * ordinal.
     */
    WIFI("WiFi", 4, 3, "wifi", 1),
    ;

    private final String displayName;
    private final int prepareCode;
    private final int triggerCode;
    @NotNull
    private final String apiKey;
    private final int versionIndex;

    /**
     * Built once when the class loads; getEntries returns this same list on each call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    OtaChipTarget(String displayName, int prepareCode, int triggerCode, String apiKey, int versionIndex) {
        this.displayName = displayName;
        this.prepareCode = prepareCode;
        this.triggerCode = triggerCode;
        this.apiKey = apiKey;
        this.versionIndex = versionIndex;
    }

    static public EnumEntries<OtaChipTarget> getEntries() {
        return ENTRIES;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPrepareCode() {
        return prepareCode;
    }

    public int getTriggerCode() {
        return triggerCode;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getVersionIndex() {
        return versionIndex;
    }
}
