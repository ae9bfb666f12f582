/*
 * Three recording states with no codes attached. getEntries returns a Kotlin entries list built
 * once from values() when the class loads.
 */
package cn.evvevia.ble;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Recording state enum
 */
public enum RecordingState {
    IDLE,      // 停止
    RECORDING, // 录音中
    PAUSED;    // 暂停
    
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries<RecordingState> getEntries() {
        return $ENTRIES;
    }
}
