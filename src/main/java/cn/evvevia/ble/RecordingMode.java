/*
 * Two recording modes, each carrying the byte BleConstants defines as RECORDING_MODE_LOCAL (0x01)
 * and RECORDING_MODE_REAL_TIME (0x11, binary 00010001).
 */
package cn.evvevia.ble;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Recording mode enum
 */
public enum RecordingMode {
    LOCAL((byte) 0x01),      // 本地录音
    REAL_TIME((byte) 0x11);  // 实时上传
    
    private final byte code;
    
    RecordingMode(byte code) {
        this.code = code;
    }
    
    public final byte getCode() {
        return code;
    }
    
    /**
     * Built once from values(), so getEntries returns this same list on each call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries<RecordingMode> getEntries() {
        return $ENTRIES;
    }
}
