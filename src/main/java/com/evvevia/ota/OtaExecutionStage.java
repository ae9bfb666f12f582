/*
 * Declares three stages, PREPARING, TRANSFERRING and TRIGGERING, whose ordinals follow that order.
 * getEntries returns a list built once.
 */
package com.evvevia.ota;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OtaExecutionStage {
    PREPARING,
    TRANSFERRING,
    TRIGGERING,
    ;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    static public EnumEntries<OtaExecutionStage> getEntries() {
        return ENTRIES;
    }
}
