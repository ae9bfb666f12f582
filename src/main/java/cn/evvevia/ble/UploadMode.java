/*
 * Two upload transports, each carrying the byte BleConstants names UPLOAD_MODE_BLUETOOTH (0x00)
 * and UPLOAD_MODE_WIFI (0x01), which getCode returns.
 */
package cn.evvevia.ble;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Upload mode enum
 */
public enum UploadMode {
    BLUETOOTH((byte) 0x00),  // 蓝牙传输
    WIFI((byte) 0x01);       // WiFi 传输
    
    private final byte code;
    
    UploadMode(byte code) {
        this.code = code;
    }
    
    public final byte getCode() {
        return code;
    }
    
    /**
     * Cached once from values(), so getEntries returns the same list on each call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries<UploadMode> getEntries() {
        return $ENTRIES;
    }
}
