/*
 * Holds the fixed values of a device's BLE protocol: the GATT service and characteristic UUIDs,
 * advertising identifiers, one-byte command codes, the byte values used as command parameters and
 * results, and timing and packet-size limits. Every value is a static final field, so callers read
 * it without an instance. The single INSTANCE and its getters expose the UUIDs as accessor methods
 * as well.
 */
package cn.evvevia.ble;

import java.util.UUID;

/**
 * BLE Protocol Constants
 */
public final class BleConstants {
    /**
     * Singleton holder: the UUIDs are also reachable through this instance's getters.
     */
    public static final BleConstants INSTANCE = new BleConstants();
    
    // Service UUID
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    
    // Characteristic UUIDs
    public static final UUID CHAR_DEVICE_RESPONSE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Like the other characteristic UUIDs, this one differs from SERVICE_UUID only in the last
     * digit of the first group: 1 for the service, then 2 through 7 for the six characteristics.
     */
    public static final UUID CHAR_APP_COMMAND_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CHAR_RECORDING_DATA_UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CHAR_OTA_FILE_UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CHAR_AUDIO_FILE_UUID = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CHAR_LOG_FILE_UUID = UUID.fromString("6e400007-b5a3-f393-e0a9-e50e24dcca9e");
    
    // Configuration Descriptor UUID for notifications
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    // BLE Advertising
    public static final int MANUFACTURER_COMPANY_ID = 0x4E64;
    /**
     * Unlike the command codes these are ints, and each fits in 16 bits (0x5241 is 21057, below
     * 65535), so no byte sign wrap applies to them.
     */
    public static final int MANUFACTURER_MODEL_TYPE = 0x5241;
    
    // Command Types
    public static final byte CMD_RECORDING_STATE = (byte) 0x00;
    /**
     * Command codes are single bytes. Values up to 0x7F keep their numeric value after the cast,
     * and the cast only changes the value for the codes at 0x80 and above further down.
     */
    public static final byte CMD_START_RECORDING = (byte) 0x01;
    public static final byte CMD_STOP_PAUSE_RECORDING = (byte) 0x02;
    public static final byte CMD_GET_FILE_LIST = (byte) 0x03;
    public static final byte CMD_UPLOAD_FILE = (byte) 0x04;
    public static final byte CMD_DELETE_FILE = (byte) 0x05;
    public static final byte CMD_RENAME_FILE = (byte) 0x06;
    public static final byte CMD_BUTTON_EVENT = (byte) 0x08;
    public static final byte CMD_REBOOT = (byte) 0x09;
    public static final byte CMD_SET_UPLOAD_MODE = (byte) 0x0A;
    public static final byte CMD_BIND_DEVICE = (byte) 0x0B;
    public static final byte CMD_SET_RECORDING_MODE = (byte) 0x0D;
    public static final byte CMD_QUERY_RECORDING_MODE = (byte) 0x0E;
    public static final byte CMD_SET_RECORDING_GAIN = (byte) 0x0F;
    public static final byte CMD_DELETE_ALL_FILES = (byte) 0x1D;
    public static final byte CMD_QUERY_RECORDING_STATUS = (byte) 0x1E;
    public static final byte CMD_QUERY_USB_MODE = (byte) 0x21;
    public static final byte CMD_GET_DEVICE_INFO = (byte) 0x24;
    public static final byte CMD_PUSH_MESSAGE = (byte) 0x25;
    public static final byte CMD_REAL_TIME_UPLOAD_START = (byte) 0x30;
    public static final byte CMD_REAL_TIME_UPLOAD_STOP = (byte) 0x31;
    public static final byte CMD_SET_AUTO_DELETE = (byte) 0x45;
    public static final byte CMD_SET_LANGUAGE = (byte) 0x46;
    /**
     * Codes are not in numeric order here: 0x42 and 0x43 follow 0x46, and 0x41 comes last in this
     * group, so scan the whole file before picking a new value to avoid a duplicate.
     */
    public static final byte CMD_NOTIFY_CHARGING = (byte) 0x42;
    public static final byte CMD_NOTIFY_BATTERY = (byte) 0x43;
    public static final byte CMD_FILE_BREAKPOINT = (byte) 0x44;
    public static final byte CMD_GET_FILE_LIST_BY_PAGE = (byte) 0x48;
    public static final byte CMD_APP_TAG = (byte) 0x49;
    public static final byte CMD_SET_BLUETOOTH_NAME = (byte) 0x41;

    // Disk Management Commands
    public static final byte CMD_GET_DISK_USAGE = (byte) 0xE8;
    /**
     * 0xE9 is 233, beyond the signed byte range, so the cast stores -23 (and 0xE8 above stores
     * -24). Compare received bytes against these constants as bytes, not as ints from 0 to 255.
     */
    public static final byte CMD_FACTORY_RESET = (byte) 0xE9;

    // Tag Report Commands
    public static final byte CMD_TAG_REPORT = (byte) 0xFF;

    // Factory Data, Log and Channel Mode Commands
    public static final byte CMD_GET_FACTORY_DATA = (byte) 0xF9;
    public static final byte CMD_LOG_FUNCTION = (byte) 0xF8;
    public static final byte CMD_SET_CHANNEL_MODE = (byte) 0xF7;

    // Additional Commands
    public static final byte CMD_SET_USB_MODE = (byte) 0xE4;
    /**
     * The same wrap applies to the 0xF_ and 0xE_ codes in this group: 0xF5 is 245, stored as -11.
     */
    public static final byte CMD_WORK_MODE_CHANGE = (byte) 0xF5;
    public static final byte CMD_WIFI_STATUS = (byte) 0xF4;
    public static final byte CMD_WIFI_CONTROL = (byte) 0xF3;
    public static final byte CMD_SYNC_TIME = (byte) 0xE5;
    public static final byte CMD_BLUETOOTH_OTA = (byte) 0xF6;
    public static final byte CMD_TRIGGER_OTA = (byte) 0xE6;
    public static final byte CMD_QUERY_BATTERY = (byte) 0xE1;
    public static final byte CMD_QUERY_VERSION = (byte) 0xE3;
    
    // Recording States
    public static final byte RECORDING_STOP = 0b00000000;
    /**
     * Stop, resume and pause take the distinct values 0, 1 and 2, so a state byte matches at most
     * one of them.
     */
    public static final byte RECORDING_RESUME = 0b00000001;
    public static final byte RECORDING_PAUSE = 0b00000010;
    
    // Recording Mode Values
    public static final byte RECORDING_MODE_LOCAL = 0b00000001;        // Local recording only
    /**
     * 0b00010001 is 0x11, the code RecordingMode.REAL_TIME carries, and RECORDING_MODE_LOCAL
     * equals RecordingMode.LOCAL's 0x01. Change both places together.
     */
    public static final byte RECORDING_MODE_REAL_TIME = 0b00010001;   // Real-time upload
    
    // Upload Modes
    public static final byte UPLOAD_MODE_BLUETOOTH = 0b00000000;    // Bluetooth transfer
    /**
     * These equal the codes of UploadMode.BLUETOOTH (0x00) and UploadMode.WIFI (0x01). Keep the
     * two in step.
     */
    public static final byte UPLOAD_MODE_WIFI = 0b00000001;         // WiFi transfer
    
    // Binding Operations
    /** Device unbind operation */
    public static final byte DEVICE_UNBIND = 0b00000000;
    /** Device bind operation */
    public static final byte DEVICE_BIND = 0b00000001;
    
    // Result Codes
    public static final byte DEVICE_BIND_RESULT_SUCCESS = 0x01;
    
    // Log Switch
    public static final byte LOG_SWITCH_OFF = 0x00;     // Close log upload
    /**
     * Small values repeat across groups; 0x01 is LOG_SWITCH_ON, LOG_SUBCOMMAND_UPLOAD,
     * LOG_RESULT_SUCCESS and more. A byte's meaning therefore depends on which group it is read
     * against.
     */
    public static final byte LOG_SWITCH_ON = 0x01;      // Start log upload
    
    // Log Function Subcommands
    public static final byte LOG_SUBCOMMAND_CONTROL = 0x00;     // Log switch control
    public static final byte LOG_SUBCOMMAND_UPLOAD = 0x01;      // Log upload start
    public static final byte LOG_SUBCOMMAND_COREDUMP = 0x02;    // CoreDump upload
    
    // Log Result
    public static final byte LOG_RESULT_FAILURE = 0x00;
    public static final byte LOG_RESULT_SUCCESS = 0x01;      // Standard success
    public static final byte LOG_RESULT_UPLOAD_FINISHED = 0x02;
    public static final byte LOG_RESULT_COREDUMP_FINISHED = 0x03;
    public static final byte LOG_RESULT_FULL = 0x04;         // Log file full
    
    // Language Operations
    public static final byte LANGUAGE_OP_QUERY = 0x00;   // Query language
    public static final byte LANGUAGE_OP_SET = 0x01;     // Set language
    
    // Language IDs
    public static final byte LANGUAGE_CHINESE = 0x00;
    public static final byte LANGUAGE_ENGLISH = 0x01;
    /**
     * Language IDs run from 0 to 2, so a value above 0x02 matches none of these constants.
     */
    public static final byte LANGUAGE_JAPANESE = 0x02;
    
    // File Breakpoint Operations
    public static final byte FILE_BREAKPOINT_RESUME = 0x01;      // Resume upload
    public static final byte FILE_BREAKPOINT_PAUSE = 0x02;       // Pause upload
    
    // Auto Delete
    public static final byte AUTO_DELETE_OFF = 0x00;
    public static final byte AUTO_DELETE_ON = 0x01;
    
    // Timing Constants
    /** Default timeout for BLE operations in milliseconds (5 seconds) */
    public static final long DEFAULT_RESPONSE_TIMEOUT_MS = 5000L;
    
    /** Connection timeout in milliseconds (10 seconds) */
    public static final long CONNECTION_TIMEOUT_MS = 10000L;
    
    /** Scan timeout in milliseconds (10 seconds) */
    public static final long SCAN_TIMEOUT_MS = 10000L;
    
    /** Delay between commands in milliseconds (20ms) */
    public static final long COMMAND_DELAY_MS = 20L;
    
    /** OTA data packet size in bytes */
    public static final int OTA_PACKET_SIZE = 500;

    /**
     * The constructor is private, so INSTANCE stays the only object of this class; the static
     * fields need no instance at all.
     */
    private BleConstants() {
    }

    public final UUID getSERVICE_UUID() {
        return SERVICE_UUID;
    }

    public final UUID getCHAR_DEVICE_RESPONSE_UUID() {
        return CHAR_DEVICE_RESPONSE_UUID;
    }

    public final UUID getCHAR_APP_COMMAND_UUID() {
        return CHAR_APP_COMMAND_UUID;
    }

    public final UUID getCHAR_RECORDING_DATA_UUID() {
        return CHAR_RECORDING_DATA_UUID;
    }

    public final UUID getCHAR_OTA_FILE_UUID() {
        return CHAR_OTA_FILE_UUID;
    }

    public final UUID getCHAR_AUDIO_FILE_UUID() {
        return CHAR_AUDIO_FILE_UUID;
    }

    public final UUID getCHAR_LOG_FILE_UUID() {
        return CHAR_LOG_FILE_UUID;
    }

    public final UUID getCCCD_UUID() {
        return CCCD_UUID;
    }
}
