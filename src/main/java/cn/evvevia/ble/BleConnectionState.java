/*
 * Lists the four phases of a BLE connection and exposes them as a Kotlin entries list built once
 * from values() when the class loads.
 */
package cn.evvevia.ble;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * BLE connection state enum
 */
public enum BleConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<BleConnectionState> getEntries() {
        return $ENTRIES;
    }
}
