/*
 * Manages one BLE device link: turns scan results into BleDevice records, connects through a GATT
 * client, frames protocol commands as byte arrays and routes incoming characteristic data to
 * flows. Every command packet starts with its command ID byte; sendCommand registers a queue under
 * that ID before writing, and handleNotification puts any incoming packet with the same first byte
 * into that queue while also emitting it on commandResponses and, when it parses,
 * deviceNotifications. Bulk data characteristics bypass command parsing and go straight to their
 * own byte flows via non-suspending tryEmit. Connection state is a StateFlow; sendCommand and
 * sendCommandWithoutResponse require it to be CONNECTED, and the connect methods set CONNECTING
 * and fall back to DISCONNECTED on failure.
 */
package cn.evvevia.ble

import app.ble.BleDeviceIdentity
import app.ble.ConnectDeviceLambda
import app.ble.ConnectDeviceRetryLambda
import bleinternal.readField
import cn.evvevia.logging.AilyLog
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow

/**
 * BLE 通信管理器
 * 负责设备扫描、连接管理、协议通信和 OTA 回调
 *
 * 连接由 [NordicBleClient] 执行，
 * 本类负责扫描、命令收发和数据解析。
 */
class BleManager(context: Context) {

    /**
     * Null when the platform reports no Bluetooth adapter; both connect methods check for null and
     * for a disabled adapter before doing anything else.
     */
    internal val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** BLE 连接客户端 */
    internal val gattClient = NordicBleClient(context, this)

    /** 进行中扫描的回调 */
    internal var scanCallback: ScanCallback? = null

    /** 扫描时解析设备身份的规则；为 null 时使用默认厂商 ID 与字段长度。 */
    @Volatile
    private var scanIdentityConfig: BleScanDeviceIdentityConfig? = null

    /**
     * 配置扫描时从 BLE 广播厂商数据中解析 clientId/sn/deviceType 的规则。
     * 不调用则使用默认规则。
     */
    fun setScanDeviceIdentityConfig(config: BleScanDeviceIdentityConfig) {
        // The field is volatile and parseScanResult reads it once into a local, so a scan result
        // is always parsed with a single config, never a mix of an old one and a new one.
        scanIdentityConfig = config
    }

    /**
     * 快捷方式：以三个字符串参数构建并设置扫描设备身份解析规则。
     */
    fun setScanDeviceIdentityConfig(clientId: String, sn: String, deviceType: String) {
        // The three strings are passed straight to the config constructor; their interpretation
        // lives in that class.
        setScanDeviceIdentityConfig(
            BleScanDeviceIdentityConfig(
                clientId,
                sn,
                deviceType
            )
        )
    }

    // -------------------------------------------------------------------------
    // 连接状态（开发者通过 StateFlow 读取）
    // -------------------------------------------------------------------------

    internal val connectionStateHolder = MutableStateFlow(BleConnectionState.DISCONNECTED)

    /** 当前连接状态 */
    val connectionState: StateFlow<BleConnectionState> = connectionStateHolder.asStateFlow()

    // -------------------------------------------------------------------------
    // 事件流
    // -------------------------------------------------------------------------

    // ---- 设备主动推送通知 ----
    private val deviceNotificationFlow = MutableSharedFlow<BleNotification>(extraBufferCapacity = 64)
    /**
     * No replay: a collector only sees notifications emitted after it subscribes, and when the
     * 64-slot buffer is full with a slow collector, tryEmit fails and the notification is dropped.
     */
    val deviceNotifications: Flow<BleNotification> = deviceNotificationFlow.asSharedFlow()

    // ---- 传输 Characteristic 数据流 ----

    /**
     * 所有命令应答统一事件流
     *
     * 收到应答时同时写入 pendingResponses 队列和此 Flow：
     * - pendingResponses：供 sendCommand() 挂起等待返回值
     * - commandResponses：供额外监听方使用
     *
     * parsedData 由业务方自行解析，库不含业务逻辑。
     */
    private val commandResponseFlow = MutableSharedFlow<BleCommandResponse>(extraBufferCapacity = 64)
    /**
     * Each item carries the command ID, a success flag, the payload without the ID byte and the
     * full packet; it is emitted even when a sendCommand is also waiting for the same packet.
     */
    val commandResponses: Flow<BleCommandResponse> = commandResponseFlow.asSharedFlow()

    /**
     * 音频文件传输 Characteristic 数据（CHAR_AUDIO_FILE_UUID）
     * 使用 tryEmit，不阻塞 BLE 线程；缓冲区满时丢弃新数据。
     */
    private val audioFileFlow = MutableSharedFlow<ByteArray>(extraBufferCapacity = 128)
    /**
     * Handled by handleCharacteristicChanged, which emits a copy of each chunk, so collectors
     * never share the array passed in by the GATT layer.
     */
    val audioFileData: Flow<ByteArray> = audioFileFlow.asSharedFlow()

    /**
     * 设备日志文件传输 Characteristic 数据流（CHAR_LOG_FILE_UUID）
     */
    private val logFileFlow = MutableSharedFlow<ByteArray>(extraBufferCapacity = 128)
    /**
     * Like the audio flow this gets copies, but a failed tryEmit is logged with the dropped length
     * instead of passing silently.
     */
    val logFileData: Flow<ByteArray> = logFileFlow.asSharedFlow()

    /**
     * 实时录音流传输 Characteristic 数据流（CHAR_RECORDING_DATA_UUID）
     */
    private val recordingStreamFlow = MutableSharedFlow<ByteArray>(extraBufferCapacity = 1024)
    /**
     * The largest buffer, 1024 chunks; unlike the audio and log flows, chunks are emitted without
     * copying, so collectors receive the same array object the GATT layer passed in.
     */
    val recordingStreamData: Flow<ByteArray> = recordingStreamFlow.asSharedFlow()

    // -------------------------------------------------------------------------
    // 同步命令等待队列（sendCommand 使用，协程安全）
    // -------------------------------------------------------------------------

    /** 按命令 ID 注册的同步等待队列 */
    private val pendingResponseQueues = ConcurrentHashMap<Byte, LinkedBlockingQueue<ByteArray>>()

    /** 当前 MTU */
    internal var mtu: Int = 23

    // -------------------------------------------------------------------------
    // 回调（OTA 回调由 clearOtaCallbacks() 统一清除）
    // -------------------------------------------------------------------------

    internal var notificationCallback: ((ByteArray) -> Unit)? = null
    /**
     * Takes (mtu, status), matching the onMtuChanged parameter of setOtaCallbacks; it is replaced
     * or cleared only through setOtaCallbacks.
     */
    internal var otaMtuCallback: ((Int, Int) -> Unit)? = null
    /**
     * Takes the write status; cleared together with the other two OTA callbacks by
     * clearOtaCallbacks and by disconnect.
     */
    internal var otaWriteCallback: ((Int) -> Unit)? = null

    /**
     * State here is shared by every BleManager instance in the process, so stopAllScans also stops
     * scans that another instance registered in activeScanners.
     */
    companion object {
        /** 进行中的扫描：扫描回调 → 所用的 Scanner */
        internal val activeScanners = ConcurrentHashMap<ScanCallback, BluetoothLeScanner>()

        /**
         * 停止所有进行中的 BLE 扫描。
         */
        private fun stopAllScans() {
            // Removing through the iterator is allowed on ConcurrentHashMap while other threads
            // add or remove scans; an entry added during the loop may or may not be visited.
            val it = activeScanners.entries.iterator()
            var stopped = 0
            while (it.hasNext()) {
                val entry = it.next()
                val callback = entry.key
                val scanner = entry.value
                // A failing stopScan is swallowed so the entry is still removed and the remaining
                // scanners are still stopped; stopped counts removed entries, not successful
                // stops.
                runCatching { scanner.stopScan(callback) }
                it.remove()
                stopped++
            }
            if (stopped > 0) {
                AilyLog.i("BleManager", "$stopped 个进行中的扫描，已自动停止（避免扫描与连接并发导致连接超时）")
            }
        }

        /**
         * Called only to build debug log text for whole packets.
         */
        private fun formatBytes(data: ByteArray): String = data.joinToString(" ") { "".format(it) }

        /**
         * Dispatches on the first byte and returns null only for an empty array; unknown IDs,
         * unknown state codes, packets that are too short and any exception while parsing all
         * yield RawData instead, so callers always get something for a non-empty packet.
         */
        private fun parseNotification(data: ByteArray): BleNotification? {
            if (data.isEmpty()) return null
            try {
                val cmd = data[0].toInt()
                return when (cmd) {
                    BleConstants.CMD_RECORDING_STATE.toInt() -> {
                        // Reads data[1] with no size check; a one-byte packet throws here and is
                        // turned into RawData by the outer catch.
                        val state = when (data[1].toInt() and 0xFF) {
                            0 -> RecordingState.IDLE
                            1 -> RecordingState.RECORDING
                            2 -> RecordingState.PAUSED
                            else -> return BleNotification.RawData(data)
                        }
                        // Bytes 2 and 3 are a big-endian unsigned duration, and everything from
                        // byte 4 on is a UTF-8 file name; for [id, 1, 0x01, 0x2C] the result is
                        // RECORDING with duration 300 and no file name.
                        val duration = if (data.size >= 4) {
                            ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
                        } else 0
                        val fileName = if (data.size > 4) {
                            String(data, 4, data.size - 4, Charsets.UTF_8)
                        } else null
                        BleNotification.RecordingStateChanged(state, duration, fileName)
                    }
                    BleConstants.CMD_START_RECORDING.toInt() -> {
                        // Layout here differs from the recording-state packet: the state sits in
                        // byte 2, the name starts at byte 3, and duration is always reported as 0.
                        if (data.size < 3) return BleNotification.RawData(data)
                        val state = when (data[2].toInt() and 0xFF) {
                            0 -> RecordingState.IDLE
                            1 -> RecordingState.RECORDING
                            2 -> RecordingState.PAUSED
                            else -> return BleNotification.RawData(data)
                        }
                        val fileName = if (data.size > 3) {
                            String(data, 3, data.size - 3, Charsets.UTF_8)
                        } else null
                        BleNotification.RecordingStateChanged(state, 0, fileName)
                    }
                    BleConstants.CMD_STOP_PAUSE_RECORDING.toInt() -> {
                        if (data.size < 3) return BleNotification.RawData(data)
                        // Byte 1 selects stop (0), record (1) or pause (2); byte 2 is a file count
                        // that decides where the duration starts and whether a record or pause
                        // reply counts as a state change.
                        val responseCmd = data[1].toInt()
                        val fileCount = data[2].toInt() and 0xFF
                        when (responseCmd) {
                            0 -> {
                                // With at least five bytes and a file count of 1 or 2, duration
                                // starts after the count; otherwise it starts at byte 2,
                                // overlapping the count byte. Example [id, 0, 1, 0x00, 0x3C, 'a']:
                                // offset 3, duration 60, file name "a".
                                val durationOffset = if (data.size >= 5 && fileCount in 1..2) 3 else 2
                                val duration = if (data.size >= durationOffset + 2) {
                                    ((data[durationOffset].toInt() and 0xFF) shl 8) or
                                        (data[durationOffset + 1].toInt() and 0xFF)
                                } else 0
                                val fileName = if (data.size > durationOffset + 2) {
                                    String(data, durationOffset + 2, data.size - durationOffset - 2, Charsets.UTF_8)
                                } else null
                                BleNotification.RecordingStateChanged(RecordingState.IDLE, duration, fileName)
                            }
                            // A file count of 0 is not treated as a state change and is passed on
                            // as raw data; the same rule applies to the pause reply below.
                            1 -> if (fileCount == 0) {
                                BleNotification.RawData(data)
                            } else {
                                BleNotification.RecordingStateChanged(RecordingState.RECORDING, 0, null)
                            }
                            2 -> if (fileCount == 0) {
                                BleNotification.RawData(data)
                            } else {
                                BleNotification.RecordingStateChanged(RecordingState.PAUSED, 0, null)
                            }
                            else -> BleNotification.RawData(data)
                        }
                    }
                    // Any nonzero second byte is treated as true; the charging notification uses
                    // the same rule.
                    BleConstants.CMD_BUTTON_EVENT.toInt() ->
                        BleNotification.ButtonEvent(data[1] != 0.toByte())
                    // Byte 1 is read as unsigned 0–255, so 0xFF becomes 255, not -1.
                    BleConstants.CMD_NOTIFY_BATTERY.toInt() ->
                        BleNotification.BatteryChanged(data[1].toInt() and 0xFF)
                    BleConstants.CMD_NOTIFY_CHARGING.toInt() ->
                        BleNotification.ChargingStateChanged(data[1] != 0.toByte())
                    BleConstants.CMD_WIFI_STATUS.toInt() -> {
                        // data[1] 为长度字节时视为带长度前缀
                        val hasTag = data.size >= 3 && (data[1].toInt() and 0xFF) <= data.size - 2
                        // Only an untagged packet can carry an error code, and only when byte 2 is
                        // outside printable ASCII 32..126. Example [id, 0x20, 0x03]: 32 > 1 so no
                        // tag, and 3 is not printable, giving errorCode 3.
                        val errorCode = if (!hasTag && data.size >= 3) {
                            val b2 = data[2].toInt() and 0xFF
                            if (b2 !in 32..126) b2 else null
                        } else null

                        // 以 ":" 分隔的键值对解析
                        fun parseKeyValues(): Triple<String?, String?, String?> {
                            // Text starts at byte 2 when tagged or when byte 2 is printable;
                            // otherwise byte 2 is the error code and text starts at byte 3.
                            val startOffset = when {
                                hasTag -> 2
                                data.size >= 3 && (data[2].toInt() and 0xFF) in 32..126 -> 2
                                else -> 3
                            }
                            // A tagged packet uses the declared length, which minOf below caps at
                            // the bytes actually present; untagged text runs to the end.
                            val length = if (hasTag) data[1].toInt() and 0xFF else data.size - startOffset
                            var ssid: String? = null
                            var matchedValue: String? = null
                            var extraValue: String? = null

                            if (data.size > startOffset) {
                                try {
                                    val trimmed = String(data, startOffset, minOf(length, data.size - startOffset), Charsets.UTF_8)
                                        .trim { it <= ' ' || it == '\u0000' || it == '\uFFFD' }
                                    AilyLog.d("BleManager", "parseNotification: 0xF4 infoStr=$trimmed")
                                    val parts = trimmed.split(":")
                                    val valueRegex = Regex("")
                                    var i = 0
                                    // Parts are read as key, value pairs in order; a trailing key
                                    // with no value is ignored, and a value that itself contains
                                    // ':' is split across pairs.
                                    while (i + 1 < parts.size) {
                                        val k = parts[i]
                                        val v = parts[i + 1]
                                        when (k) {
                                            "" -> matchedValue = v
                                            "" -> extraValue = v
                                            "ssid" -> if (valueRegex.matches(v)) {
                                                ssid = null
                                                matchedValue = v
                                            } else {
                                                ssid = v
                                            }
                                        }
                                        i += 2
                                    }

                                    // Last check: a matchedValue that does not match valueRegex is
                                    // discarded, whichever key supplied it.
                                    if (matchedValue != null && !valueRegex.matches(matchedValue!!)) matchedValue = null
                                } catch (e: Exception) {
                                    AilyLog.w("BleManager", "", e)
                                }
                            }
                            return Triple(ssid, matchedValue, extraValue)
                        }

                        val (ssid, matchedValue, extraValue) = parseKeyValues()

                        BleNotification.WifiStatusReport(hasTag, errorCode, ssid, matchedValue, extraValue)
                    }
                    BleConstants.CMD_WORK_MODE_CHANGE.toInt() ->
                        BleNotification.WorkModeChanged(data[1].toInt() and 0xFF)
                    BleConstants.CMD_TAG_REPORT.toInt() -> {
                        // 14 bytes = ID, 4-byte duration, 1-byte trigger mode, 4-byte timestamp,
                        // 4-byte file duration, all big-endian.
                        if (data.size < 14) return BleNotification.RawData(data)
                        var offset = 1
                        // Built as Int, so a top bit set in the first byte gives a negative
                        // duration; fileDuration below behaves the same.
                        val duration = ((data[offset].toInt() and 0xFF) shl 24) or ((data[offset + 1].toInt() and 0xFF) shl 16) or
                            ((data[offset + 2].toInt() and 0xFF) shl 8) or (data[offset + 3].toInt() and 0xFF)
                        offset += 4
                        val triggerMode = data[offset].toInt() and 0xFF
                        // Trigger values outside the two listed map to "UNKNOWN".
                        val triggerModeStr = when (triggerMode) { 1 -> "BUTTON"; 2 -> ""; else -> "UNKNOWN" }
                        offset += 1
                        // Assembled as Long so a timestamp at or above 2^31 stays positive; bytes
                        // 00 00 01 00 give 256.
                        val timestamp = ((data[offset].toLong() and 0xFF) shl 24) or ((data[offset + 1].toLong() and 0xFF) shl 16) or
                            ((data[offset + 2].toLong() and 0xFF) shl 8) or (data[offset + 3].toLong() and 0xFF)
                        offset += 4
                        val fileDuration = ((data[offset].toInt() and 0xFF) shl 24) or ((data[offset + 1].toInt() and 0xFF) shl 16) or
                            ((data[offset + 2].toInt() and 0xFF) shl 8) or (data[offset + 3].toInt() and 0xFF)
                        BleNotification.TagReport(duration, triggerModeStr, timestamp, fileDuration)
                    }
                    else -> BleNotification.RawData(data)
                }
            } catch (e: Exception) {
                AilyLog.w("BleManager", "parseNotification: 解析失败", e)
                return BleNotification.RawData(data)
            }
        }
    }

    // =========================================================================
    // 扫描结果解析
    // =========================================================================

    /** 从扫描结果的厂商数据中解析 clientId / sn / deviceType */
    internal fun parseScanResult(result: ScanResult, name: String): BleDevice {
        // Both manufacturer IDs and both field lengths fall back to built-in defaults when no
        // config is set; with the defaults, clientId covers bytes 0..8 and sn covers 8..24 of the
        // prefixed company data.
        val device = result.device
        val config = scanIdentityConfig
        val companyId = config?.companyManufacturerId ?: BleConstants.MANUFACTURER_COMPANY_ID
        val modelId = config?.modelManufacturerId ?: BleConstants.MANUFACTURER_MODEL_TYPE
        val clientIdLength = config?.clientIdByteLength ?: 8
        val snLength = config?.snByteLength ?: 16
        val scanRecord = result.scanRecord
        val identity = if (scanRecord != null) {
            // getManufacturerSpecificData returns null when the advertisement has no data for that
            // ID; a missing company block leaves an empty array for the field reads.
            val companyData = scanRecord.getManufacturerSpecificData(companyId)
            val modelData = scanRecord.getManufacturerSpecificData(modelId)
            // A config with a clientId length under 2 or a non-positive sn length makes require
            // throw IllegalArgumentException out of this method.
            require(clientIdLength >= 2)
            require(snLength > 0)
            // The two ID bytes are put back in front of the data, so offsets count from the
            // manufacturer ID, not from the start of the payload.
            val bytes = companyData?.let { idBytes(companyId) + it } ?: ByteArray(0)
            val clientId = readField(bytes, 0, clientIdLength)
            val snEnd = snLength + clientIdLength
            val sn = readField(bytes, clientIdLength, snEnd)
            // 公司数据中 sn 之后以 89 标记的类型段优先，否则取型号厂商数据
            val typeFromCompany = if (bytes.size > snEnd && bytes[snEnd].toInt() == 89) {
                readField(bytes, snEnd + 1, bytes.size)
            } else ""
            // The end offset it.size + 2 covers the whole prefixed model block, including its two
            // ID bytes.
            val typeFromModel = modelData?.let { readField(idBytes(modelId) + it, 0, it.size + 2) } ?: ""
            // A blank type from the company block falls back to the model block's value, which is
            // itself "" when that block is absent.
            BleDeviceIdentity(clientId, sn, if (typeFromCompany.isBlank()) typeFromModel else typeFromCompany)
        } else {
            AilyLog.d("BleManager", "parseScanResult: mac=${device.address}, scanRecord is null")
            // With no scan record, every identity field is empty and the device is still returned
            // with name, address and RSSI.
            BleDeviceIdentity("", "", "")
        }
        return BleDevice(
            name,
            device.address,
            result.rssi,
            identity.clientId,
            identity.sn,
            identity.deviceType,
            companyId,
            scanRecord?.bytes
        )
    }

    /** 厂商 ID 的两个小端字节：getManufacturerSpecificData 去掉了它们，而身份字段从它们开始 */
    private fun idBytes(id: Int) = byteArrayOf(id.toByte(), (id shr 8).toByte())

    // =========================================================================
    // 特征值变化
    // =========================================================================

    internal fun handleCharacteristicChanged(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
        // Routes by characteristic UUID: the three data characteristics go to their byte flows and
        // everything else is treated as a command or notification packet.
        val uuid = characteristic.uuid
        when (uuid) {
            BleConstants.CHAR_AUDIO_FILE_UUID -> audioFileFlow.tryEmit(data.copyOf())
            BleConstants.CHAR_LOG_FILE_UUID -> {
                val emitted = logFileFlow.tryEmit(data.copyOf())
                if (!emitted) AilyLog.w("BleManager", "handleCharacteristicChanged: 设备日志缓冲区已满，丢弃数据 len=${data.size}")
            }
            BleConstants.CHAR_RECORDING_DATA_UUID -> recordingStreamFlow.tryEmit(data)
            else -> handleNotification(data)
        }
    }

    /**
     * 解析通知数据，通过事件流/回调分发。
     * 如果有 sendCommand 正在等待此命令，数据会放入其队列，
     * 同时继续广播通知事件。
     */
    private fun handleNotification(data: ByteArray) {
        // Order matters: the OTA callback runs first, then a waiting sendCommand queue gets the
        // packet, then commandResponses, then deviceNotifications. One packet can therefore
        // complete a wait and appear on both flows. Matching uses only the first byte, so an
        // unsolicited push with the same ID as a pending command also satisfies that wait.
        if (data.isEmpty()) return
        val cmd = data[0]
        AilyLog.d("BleManager", "handleNotification: data=" + formatBytes(data) + ", cmd=0x" + "".format(cmd))

        // 回调通知（优先调用，不受事件流背压影响）
        notificationCallback?.invoke(data)

        // 1. 如果有 pendingResponses 等待此命令，直接放入队列
        pendingResponseQueues[cmd]?.let { queue ->
            queue.offer(data)
            // The packet is offered to the queue, not copied, so the array the waiter receives is
            // the one also given to the callback and the flows.
            AilyLog.d("BleManager", "handleNotification: 已放入响应队列")
        }

        // 2. 广播到 commandResponses 事件流
        // 成功判定：绑定命令(0x0B)看 data[2] == 1，其余命令看 data[1] 非 0
        if (data.size >= 2) {
            val commandId = cmd
            // For the bind command, success is the third byte equal to the success constant; for
            // every other ID, any nonzero second byte. [id, 0x00] gives false, and a one-byte
            // packet is never emitted here.
            val isSuccess = if (commandId == BleConstants.CMD_BIND_DEVICE) {
                data.size >= 3 && data[2] == BleConstants.DEVICE_BIND_RESULT_SUCCESS
            } else {
                data.size >= 2 && data[1] != 0.toByte()
            }
            commandResponseFlow.tryEmit(
                BleCommandResponse(
                    commandId,
                    isSuccess,
                    data.copyOfRange(1, data.size),
                    data
                )
            )
        }

        // 3. 尝试广播通知事件流（不论是否也有 pending 等待）
        parseNotification(data)?.let { notification ->
            deviceNotificationFlow.tryEmit(notification)
        }
    }

    // =========================================================================
    // 命令发送（核心协议接口）
    // =========================================================================

    /**
     * 写入命令并等待写入完成（超时 5000ms），随后延迟 20ms。
     */
    @Throws(BleException.Disconnected::class)
    private suspend fun writeCommandData(data: ByteArray) {
        // Waits for the write to complete, bounded by the default response timeout rather than by
        // the caller's timeoutMs.
        gattClient.writeCommand(data, BleConstants.DEFAULT_RESPONSE_TIMEOUT_MS)
        AilyLog.d("BleManager", "writeCommandData: data=" + formatBytes(data) + "" + mtu)
        // The pause spaces consecutive writes apart; because sendCommand registers its queue
        // before calling this, a reply that arrives during the pause is still captured.
        delay(BleConstants.COMMAND_DELAY_MS)
    }

    /** 写入命令但不等待写入完成 */
    @Throws(BleException.Disconnected::class)
    private fun writeCommandDataNoWait(data: ByteArray) {
        // Returns as soon as the write is handed to the client; write failures after that are not
        // reported to the caller.
        gattClient.writeCommandNoWait(data)
        AilyLog.d("BleManager", "writeCommandDataNoWait: data=" + formatBytes(data) + "" + mtu)
    }

    /** 在后台线程等待队列中的应答（[ResponseWaiter]），取消时结束等待线程并注销等待队列 */
    private suspend fun awaitResponseFromQueue(cmdId: Byte, queue: LinkedBlockingQueue<ByteArray>, timeoutMs: Long): ByteArray =
        suspendCancellableCoroutine { continuation ->
            val waiter = Thread(ResponseWaiter(queue, this, cmdId, continuation, timeoutMs))
            // Runs on cancellation, including when withTimeout in sendCommand expires: the waiter
            // thread is interrupted and the ID is unregistered, so later packets with that ID are
            // no longer queued.
            continuation.invokeOnCancellation {
                waiter.interrupt()
                pendingResponseQueues.remove(cmdId)
            }
            waiter.start()
        }

    // =========================================================================
    // 连接管理
    // =========================================================================

    /**
     * 连接到指定设备
     * @param device 目标 BLE 设备
     * @return 是否连接成功
     */
    @SuppressLint("MissingPermission")
    @Throws(
        BleException.BluetoothDisabled::class,
        BleException.ConnectionFailed::class,
        BleException.DeviceNotFound::class
    )
    /**
     * Returns true on success and never returns false; every failure is thrown. Scans are stopped
     * first so scanning and connecting do not run at the same time.
     */
    suspend fun connect(device: BleDevice): Boolean {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            throw BleException.BluetoothDisabled()
        }
        stopAllScans()

        // An invalid MAC string makes getRemoteDevice throw IllegalArgumentException, which
        // happens before the try block and so reaches the caller without being wrapped.
        val bluetoothDevice = bluetoothAdapter.getRemoteDevice(device.macAddress)
            ?: throw BleException.DeviceNotFound("无法获取设备: ${device.macAddress}")

        connectionStateHolder.value = BleConnectionState.CONNECTING

        return try {
            // A timeout surfaces as TimeoutCancellationException, caught below and wrapped as
            // ConnectionFailed; BleException subclasses from the connect step are rethrown
            // unchanged.
            withTimeout(BleConstants.CONNECTION_TIMEOUT_MS) {
                ConnectDeviceLambda(this@BleManager, bluetoothDevice)()
            }
            true
        } catch (e: Exception) {
            // Resets to DISCONNECTED on every failure so the state never stays stuck at
            // CONNECTING.
            connectionStateHolder.value = BleConnectionState.DISCONNECTED
            AilyLog.critical("BLE_CONNECTION_FAILED", "BLE connection failed", e)
            throw if (e is BleException) e else BleException.ConnectionFailed("" + e.message, e)
        }
    }

    /**
     * 通过 MAC 地址连接（超时 10 秒）
     * @param macAddress 目标设备 MAC 地址
     * @param deviceName 设备名称
     * @return 是否连接成功
     */
    @SuppressLint("MissingPermission")
    suspend fun connectByMacAddress(macAddress: String, deviceName: String = ""): Boolean {
        // Same checks, state changes and error wrapping as connect, but the connection runs
        // through the retrying lambda within the same overall timeout.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            throw BleException.BluetoothDisabled()
        }
        stopAllScans()

        val bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress)
            ?: throw BleException.DeviceNotFound("无法获取设备: $macAddress")

        connectionStateHolder.value = BleConnectionState.CONNECTING

        return try {
            withTimeout(BleConstants.CONNECTION_TIMEOUT_MS) {
                ConnectDeviceRetryLambda(this@BleManager, bluetoothDevice)()
            }
            true
        } catch (e: Exception) {
            connectionStateHolder.value = BleConnectionState.DISCONNECTED
            AilyLog.critical("BLE_CONNECTION_FAILED", "BLE connection failed", e)
            throw if (e is BleException) e else BleException.ConnectionFailed("" + e.message, e)
        }
    }

    /** 清除 OTA 回调（OTA 结束后调用） */
    fun clearOtaCallbacks() {
        // Also clears notificationCallback, which handleNotification calls for every command
        // packet, not only during OTA.
        setOtaCallbacks(null, null, null)
    }

    /**
     * 断开 BLE 连接并清理资源。
     */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        // DISCONNECTED is set right after the disconnect request is queued, without waiting for
        // the link to drop; a failure to queue the request is ignored.
        connectionStateHolder.value = BleConnectionState.DISCONNECTING
        // Clearing the queues stops further delivery to any sendCommand still waiting; those calls
        // end through their own timeout or cancellation.
        pendingResponseQueues.clear()
        clearOtaCallbacks()
        runCatching { gattClient.disconnect().enqueue() }
        connectionStateHolder.value = BleConnectionState.DISCONNECTED
        AilyLog.i("BleManager", "")
    }

    /** 通过公开 getter 访问内部 GATT 状态 */
    val gatt: BluetoothGatt? get() = gattClient.currentGatt()
    /**
     * Read from the client on each access, so the value can change after connects and disconnects.
     */
    val writeCharacteristic: BluetoothGattCharacteristic? get() = gattClient.appCommandCharacteristic()
    val otaCharacteristic: BluetoothGattCharacteristic? get() = gattClient.otaCharacteristic()
    /**
     * Only CONNECTED counts; while CONNECTING or DISCONNECTING, both send methods throw
     * Disconnected.
     */
    val isConnected: Boolean get() = connectionStateHolder.value == BleConnectionState.CONNECTED
    /** 暴露 pendingResponses，供内部工具使用 */
    val pendingResponses: ConcurrentHashMap<Byte, LinkedBlockingQueue<ByteArray>> get() = pendingResponseQueues

    // =========================================================================
    // 公共命令方法
    // =========================================================================

    /**
     * 绑定设备 (0x0B)
     */
    suspend fun bindDevice(): Boolean {
        // True only when the reply echoes the bind ID, the bind sub-code and the success byte,
        // e.g. [ID, DEVICE_BIND, SUCCESS]; a short or mismatched reply gives false rather than
        // throwing.
        val data = byteArrayOf(BleConstants.CMD_BIND_DEVICE, BleConstants.DEVICE_BIND)
        val r = sendCommand(data)
        return r.size >= 3 && r[0] == BleConstants.CMD_BIND_DEVICE && r[1] == BleConstants.DEVICE_BIND && r[2] == BleConstants.DEVICE_BIND_RESULT_SUCCESS
    }

    /** 解绑设备 (0x0B) */
    suspend fun unbindDevice(): Boolean {
        // Same check as bindDevice with the unbind sub-code in the second byte.
        val data = byteArrayOf(BleConstants.CMD_BIND_DEVICE, BleConstants.DEVICE_UNBIND)
        val r = sendCommand(data)
        return r.size >= 3 && r[0] == BleConstants.CMD_BIND_DEVICE && r[1] == BleConstants.DEVICE_UNBIND && r[2] == BleConstants.DEVICE_BIND_RESULT_SUCCESS
    }

    /** 文件传输 (0x04) */
    suspend fun uploadFile(filePath: String): ByteArray {
        // Frame is [ID, path length, UTF-8 path]; the length field is a single byte, and the reply
        // wait is raised to 30 seconds.
        val pathBytes = filePath.toByteArray(Charsets.UTF_8)
        val data = ByteArray(2 + pathBytes.size)
        data[0] = BleConstants.CMD_UPLOAD_FILE
        data[1] = pathBytes.size.toByte()
        pathBytes.copyInto(data, 2)
        return sendCommand(data, 30000L)
    }

    /** 删除文件 (0x05) */
    suspend fun deleteFile(filePath: String): ByteArray {
        // Same [ID, length, path] framing as uploadFile, with the default response timeout.
        val pathBytes = filePath.toByteArray(Charsets.UTF_8)
        val data = ByteArray(2 + pathBytes.size)
        data[0] = BleConstants.CMD_DELETE_FILE
        data[1] = pathBytes.size.toByte()
        pathBytes.copyInto(data, 2)
        return sendCommand(data)
    }

    /** 修改文件名称 (0x06) */
    suspend fun renameFile(sourceIndex: Int, targetName: String): ByteArray {
        // Frame is [ID, low byte of sourceIndex, name length, UTF-8 name].
        val nameBytes = targetName.toByteArray(Charsets.UTF_8)
        val data = ByteArray(3 + nameBytes.size)
        data[0] = BleConstants.CMD_RENAME_FILE
        data[1] = (sourceIndex and 0xFF).toByte()
        data[2] = nameBytes.size.toByte()
        nameBytes.copyInto(data, 3)
        return sendCommand(data)
    }

    /** 获取设备信息 */
    suspend fun getDeviceInfo(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_GET_DEVICE_INFO))
    }

    /** 推送消息 (0x25)，文本最多 255 字节 */
    suspend fun pushMessage(msgId: Byte, content: String): ByteArray {
        // The size check keeps the length in one byte; frame is [ID, msgId, length, text].
        val contentBytes = content.toByteArray(Charsets.UTF_8)
        if (contentBytes.size > 255) {
            throw IllegalArgumentException("推送文本过长(${contentBytes.size} 字节)，最多 255 字节")
        }
        val data = ByteArray(3 + contentBytes.size)
        data[0] = BleConstants.CMD_PUSH_MESSAGE
        data[1] = msgId
        data[2] = contentBytes.size.toByte()
        System.arraycopy(contentBytes, 0, data, 3, contentBytes.size)
        return sendCommand(data)
    }

    /** 工作模式设置 (0x0D) */
    suspend fun setRecordingMode(mode: Byte): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_SET_RECORDING_MODE, mode))
    }

    /** 上传模式设置 (0x0A) */
    suspend fun setUploadMode(mode: UploadMode): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_SET_UPLOAD_MODE, mode.code))
    }

    /** 工作模式查询 */
    suspend fun queryRecordingMode(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_QUERY_RECORDING_MODE))
    }

    /** 设置 USB 模式 */
    suspend fun setUsbMode(enabled: Boolean): ByteArray {
        // flag encodes true as 1 and false as 0 in the second byte.
        return sendCommand(byteArrayOf(BleConstants.CMD_SET_USB_MODE, flag(enabled)))
    }

    /** 查询 USB 激活状态 */
    suspend fun queryUsbActiveStatus(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_QUERY_USB_MODE))
    }

    /** 查询存储使用情况 */
    suspend fun getDiskUsage(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_GET_DISK_USAGE))
    }

    /** 获取文件列表（超时 10 秒） */
    suspend fun getFileList(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_GET_FILE_LIST), 10000L)
    }

    /** 分页获取文件列表（超时 10 秒） */
    suspend fun getFileListByPage(startCount: Int, pageSize: Byte): ByteArray {
        // Only the low 8 bits of startCount are sent, so 300 goes out as 44.
        return sendCommand(byteArrayOf(BleConstants.CMD_GET_FILE_LIST_BY_PAGE, (startCount and 0xFF).toByte(), pageSize), 10000L)
    }

    /** 设备自动删除录音文件开关 */
    suspend fun setAutoDelete(enabled: Boolean): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_SET_AUTO_DELETE, flag(enabled)))
    }

    /** 查询自动删除设置 */
    suspend fun queryAutoDelete(): ByteArray {
        // Uses the setter's command ID with no value byte, so both calls wait on the same response
        // slot.
        return sendCommand(byteArrayOf(BleConstants.CMD_SET_AUTO_DELETE))
    }

    /** 查询保留数据 */
    suspend fun queryReservedData(): ByteArray {
        // queryReservedData and queryProductModel send the identical packet and get the same kind
        // of reply; callers tell them apart only by how they parse it.
        return sendCommand(byteArrayOf(BleConstants.CMD_GET_FACTORY_DATA))
    }

    /** 查询产品型号 */
    suspend fun queryProductModel(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_GET_FACTORY_DATA))
    }

    suspend fun queryVersion(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_QUERY_VERSION))
    }

    suspend fun queryCoredump(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_LOG_FUNCTION, BleConstants.LOG_SUBCOMMAND_COREDUMP))
    }

    suspend fun queryBattery(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_QUERY_BATTERY))
    }

    /** 设置语言 (0x46) */
    suspend fun setLanguage(operation: Byte, language: Byte): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_SET_LANGUAGE, operation, language))
    }

    /** 设置设备日志开关 */
    suspend fun setLogEnabled(enabled: Boolean): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_LOG_FUNCTION, BleConstants.LOG_SUBCOMMAND_CONTROL, flag(enabled)))
    }

    /** 日志上传（超时 15 秒） */
    suspend fun uploadLog(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_LOG_FUNCTION, BleConstants.LOG_SUBCOMMAND_UPLOAD), 15000L)
    }

    /** 恢复出厂设置 (0xE9) */
    suspend fun factoryReset(token: Byte = 0xFF.toByte()): ByteArray {
        // The token is sent as the single data byte; it defaults to 0xFF.
        return sendCommand(byteArrayOf(BleConstants.CMD_FACTORY_RESET, token))
    }

    /** 设置蓝牙名称 (0x41)，名称最多 12 字节 */
    suspend fun setBluetoothName(name: String): ByteArray {
        // Always 13 bytes: names over 12 bytes are cut at 12, which can split a multi-byte UTF-8
        // character, and shorter names are padded with zero bytes; "Rec" is followed by nine
        // zeros.
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val data = ByteArray(13)
        data[0] = BleConstants.CMD_SET_BLUETOOTH_NAME
        System.arraycopy(nameBytes, 0, data, 1, minOf(nameBytes.size, 12))
        return sendCommand(data)
    }

    /** 应用标记 */
    suspend fun appTagMark(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_APP_TAG))
    }

    /** 批量删除文件 */
    suspend fun deleteAllFiles(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_DELETE_ALL_FILES))
    }

    /** 重启设备 */
    suspend fun reboot(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_REBOOT))
    }

    /**
     * 恢复断点续传 (0x44)
     * [filePath] 文件在设备上的路径
     * [startOffset] 从哪个字节开始继续上传（大端 4 字节）
     */
    suspend fun resumeFileBreakpoint(filePath: String, startOffset: Long): ByteArray {
        val pathBytes = filePath.toByteArray(Charsets.UTF_8)

        // Frame is [ID, resume sub-code, path length, path, 4-byte offset].
        val data = ByteArray(3 + pathBytes.size + 4)
        data[0] = BleConstants.CMD_FILE_BREAKPOINT
        data[1] = BleConstants.FILE_BREAKPOINT_RESUME
        data[2] = pathBytes.size.toByte()
        pathBytes.copyInto(data, 3)
        val offsetIdx = 3 + pathBytes.size
        // Big-endian, low 32 bits only: 70000 is 0x00011170, sent as 00 01 11 70.
        data[offsetIdx] = ((startOffset ushr 24) and 0xFF).toByte()
        data[offsetIdx + 1] = ((startOffset ushr 16) and 0xFF).toByte()
        data[offsetIdx + 2] = ((startOffset ushr 8) and 0xFF).toByte()
        data[offsetIdx + 3] = (startOffset and 0xFF).toByte()

        return sendCommand(data)
    }

    /** WiFi 开关控制 */
    suspend fun controlWifi(on: Boolean): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_WIFI_CONTROL, flag(on)))
    }

    /** 停止录音 */
    suspend fun stopRecording(): ByteArray {
        // Stop, pause and resume share one command ID and differ only in the second byte, so they
        // also share one pending slot.
        return sendCommand(byteArrayOf(BleConstants.CMD_STOP_PAUSE_RECORDING, BleConstants.RECORDING_STOP))
    }

    /** 开始录音 */
    suspend fun startRecording(powerOn: Int = 0): ByteArray {
        // Only the low byte of powerOn is sent.
        return sendCommand(byteArrayOf(BleConstants.CMD_START_RECORDING, (powerOn and 0xFF).toByte()))
    }

    /** 暂停录音 */
    suspend fun pauseRecording(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_STOP_PAUSE_RECORDING, BleConstants.RECORDING_PAUSE))
    }

    /** 恢复录音 */
    suspend fun resumeRecording(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_STOP_PAUSE_RECORDING, BleConstants.RECORDING_RESUME))
    }

    /** 开始实时上传录音 */
    suspend fun startRealTimeUpload(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_REAL_TIME_UPLOAD_START))
    }

    /** 停止实时上传录音 */
    suspend fun stopRealTimeUpload(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_REAL_TIME_UPLOAD_STOP))
    }

    /** 同步时间 — 仅写入不等待应答。 */
    fun syncTime(epochSec: Long = System.currentTimeMillis() / 1000) {
        // Seconds are sent big-endian in four bytes: 1700000000 is 0x6553F100, sent as 65 53 F1
        // 00. Not suspending, so it can be called outside a coroutine, but it throws Disconnected
        // when not connected.
        sendCommandWithoutResponse(
            byteArrayOf(
                BleConstants.CMD_SYNC_TIME,
                (epochSec ushr 24).toByte(), (epochSec ushr 16).toByte(), (epochSec ushr 8).toByte(), epochSec.toByte()
            )
        )
    }

    /** 查询录音状态 (0x1E) */
    suspend fun queryRecordingStatus(): ByteArray {
        return sendCommand(byteArrayOf(BleConstants.CMD_QUERY_RECORDING_STATUS))
    }

    private fun flag(on: Boolean): Byte = if (on) 1 else 0

    /** 触发 OTA (0xE6) — 单字节数据区 */
    suspend fun triggerOta(status: Int): ByteArray {
        // Only the low byte of status is sent.
        return sendCommand(byteArrayOf(BleConstants.CMD_TRIGGER_OTA, (status and 0xFF).toByte()))
    }

    /**
     * 发送命令并等待同一命令 ID 的应答。
     * 超时抛出 [BleException.Timeout]。
     */
    suspend fun sendCommand(data: ByteArray, timeoutMs: Long = BleConstants.DEFAULT_RESPONSE_TIMEOUT_MS): ByteArray {
        // Flow: check state, register a queue under data[0], write, then wait on that queue. An
        // empty array throws IndexOutOfBounds here. The map holds one queue per ID, so a
        // concurrent call with the same ID replaces the earlier caller's entry.
        if (!isConnected) throw BleException.Disconnected()
        val cmdId = data[0]
        val responseQueue = LinkedBlockingQueue<ByteArray>()
        pendingResponseQueues[cmdId] = responseQueue
        AilyLog.d("BleManager", "" + "".format(cmdId) + ", timeout=" + timeoutMs + "")
        try {
            // A failed write unregisters the queue before rethrowing, so no stale entry keeps
            // collecting packets for that ID.
            writeCommandData(data)
        } catch (e: Exception) {
            pendingResponseQueues.remove(cmdId)
            throw e
        }
        return try {
            // timeoutMs covers only the reply wait; in the worst case the whole call takes the
            // write timeout, plus the command delay, plus timeoutMs.
            withTimeout(timeoutMs) {
                awaitResponseFromQueue(cmdId, responseQueue, timeoutMs)
            }
        } catch (e: TimeoutCancellationException) {
            pendingResponseQueues.remove(cmdId)
            throw BleException.Timeout("" + "".format(cmdId) + ")")
        }
    }

    // =========================================================================
    // 通用写命令接口
    // =========================================================================

    /**
     * 发送不需要等待应答的命令。
     * 与 sendCommand 不同，此方法不注册 pendingResponses。
     * 对于需要应答的命令，请使用 [sendCommand]。
     *
     * @param data 命令字节数组
     * @throws BleException.Disconnected 设备未连接
     */
    fun sendCommandWithoutResponse(data: ByteArray) {
        // No queue is registered, so any reply with this ID reaches only the callback and the two
        // flows, unless a sendCommand with the same ID happens to be waiting.
        if (!isConnected) throw BleException.Disconnected()
        writeCommandDataNoWait(data)
    }

    /**
     * 批量设置 OTA 回调
     * @param onNotification 通知回调（直接转发 BLE 通知）
     * @param onMtuChanged MTU 变更回调（mtu, status）
     * @param onCharacteristicWrite 特征值写入结果回调（status）
     */
    fun setOtaCallbacks(
        onNotification: ((ByteArray) -> Unit)?,
        onMtuChanged: ((Int, Int) -> Unit)?,
        onCharacteristicWrite: ((Int) -> Unit)?
    ) {
        // The three fields are replaced together on every call, so passing null for one callback
        // clears it even if the others stay set.
        notificationCallback = onNotification
        otaMtuCallback = onMtuChanged
        otaWriteCallback = onCharacteristicWrite
        AilyLog.i(
            "BleManager",
            "setOtaCallbacks: OTA 回调已" +
                (if (onNotification == null && onMtuChanged == null && onCharacteristicWrite == null) "" else "")
        )
    }

    // =========================================================================
    // 扫描 - 返回 Flow<BleDevice>
    // =========================================================================

    /**
     * 扫描 BLE 设备，返回 Flow；收集结束时停止扫描。
     */
    @SuppressLint("MissingPermission")
    fun scanDevices(): Flow<BleDevice> = callbackFlow {
        // Each collection runs the producer block again, so every collector starts its own scan
        // through the scanDevices function that takes this manager.
        scanDevices(this@BleManager)
    }
}
