/*
 * Connects to one BLE device through the Nordic library, checks that the required service and
 * characteristics exist, then negotiates MTU and subscribes to notifications before marking the
 * link CONNECTED. Characteristic references are cached in private fields by
 * isRequiredServiceSupported, read by initialize and the write methods, and dropped by
 * clearGattReferences on invalidation, disconnect or a failed service check. Incoming notification
 * data goes to manager.handleCharacteristicChanged. Connection state is written to
 * manager.connectionStateHolder only in onDeviceReady and handleDisconnect. Library exceptions are
 * mapped to BleException for sends and for connects.
 */
package cn.evvevia.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import app.ble.BleDeviceEventHandler
import app.ble.ConnectRequestLambda
import app.ble.WriteCharacteristicLambda
import cn.evvevia.logging.AilyLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.ble.BleManager as NordicBleManager
import no.nordicsemi.android.ble.data.DefaultMtuSplitter
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException

/**
 * 基于 Nordic BLE Library 的 GATT 操作层。
 * 本类负责底层能力：连接、发现服务、MTU 协商、开启通知与命令发送。
 * 接收到的通知以及断开、写入错误等事件交由 [BleManager] 处理，
 * 并由 [BleManager] 统一维护连接状态。
 */
internal class NordicBleClient(
    context: Context,
    val manager: BleManager,
) : NordicBleManager(context) {

    /**
     * Set at the start of isRequiredServiceSupported and handed out by currentGatt; null whenever
     * the references are cleared.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Only this and deviceResponseChar are required by the service check; the other four may stay
     * null, and enableNotify then skips them.
     */
    private var appCommandChar: BluetoothGattCharacteristic? = null
    private var deviceResponseChar: BluetoothGattCharacteristic? = null
    private var recordingDataChar: BluetoothGattCharacteristic? = null
    private var otaFileChar: BluetoothGattCharacteristic? = null
    private var audioFileChar: BluetoothGattCharacteristic? = null
    private var logFileChar: BluetoothGattCharacteristic? = null

    /**
     * Read by connectFailureMessage to tell whether status -5 happened during setup or before the
     * link was up.
     */
    @Volatile
    var isInitializing = false
    /**
     * handleDisconnect acts only while this is false and then sets it back to true, so repeated
     * disconnect callbacks are handled once.
     */
    var disconnectHandled = true

    init {
        // Connection events from the library go to a handler that is given this client.
        setConnectionObserver(BleDeviceEventHandler(this))
    }

    /**
     * After this, writeCommand and writeCommandNoWait throw Disconnected, and the three accessors
     * return null until the next service check.
     */
    fun clearGattReferences() {
        gatt = null
        appCommandChar = null
        deviceResponseChar = null
        recordingDataChar = null
        otaFileChar = null
        audioFileChar = null
        logFileChar = null
    }

    suspend fun connectCoroutine(device: BluetoothDevice) {
        ConnectRequestLambda(this, device)()
    }

    /**
     * Status -5 gets one of two texts depending on isInitializing; any other status gets the
     * generic text with its number.
     */
    private fun connectFailureMessage(status: Int): String = when (status) {
        -5 -> if (isInitializing) {
            "连接失败: 设备链路已建立但初始化超时（服务发现/MTU/Notify 订阅未完成）, status=$status"
        } else {
            "连接失败: 蓝牙链路建立超时（设备未响应，可能被占用/信号弱/广播不可连接）, status=$status"
        }
        else -> "连接失败: status=$status"
    }

    private fun enableNotify(characteristic: BluetoothGattCharacteristic?) {
        if (characteristic == null) return
        // Without the CCCD descriptor notifications cannot be switched on, so the characteristic
        // is skipped with a warning rather than failing setup.
        if (characteristic.getDescriptor(BleConstants.CCCD_UUID) == null) {
            AilyLog.w(TAG, "enableNotify: ${characteristic.uuid} 缺少 CCCD，跳过")
            return
        }
        val hasNotify = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
        val hasIndicate = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
        if (!hasNotify && !hasIndicate) {
            AilyLog.w(TAG, "enableNotify: ${characteristic.uuid} 不支持 Notify/Indicate，跳过")
            return
        }
        // When a characteristic supports both, indication is chosen, and the enable call on the
        // next lines follows the same choice.
        val enableRequest = when {
            hasIndicate -> setIndicationCallback(characteristic)
            else -> setNotificationCallback(characteristic)
        }
        // Payloads with a null value are dropped; others go to the manager along with the
        // characteristic they came from.
        enableRequest.with { _, data ->
            data.value?.let {
                manager.handleCharacteristicChanged(characteristic, it)
            }
        }
        // The request is only queued; a failure is logged and does not stop the rest of
        // initialization.
        val notifyRequest = if (hasIndicate) enableIndications(characteristic) else enableNotifications(characteristic)
        notifyRequest.done {
            AilyLog.i(TAG, "enableNotify: ${characteristic.uuid} 已启用")
        }.fail { _, status ->
            AilyLog.w(TAG, "enableNotify: ${characteristic.uuid} 失败 status=$status")
        }.enqueue()
    }

    fun currentGatt(): BluetoothGatt? = gatt

    fun otaCharacteristic(): BluetoothGattCharacteristic? = otaFileChar

    fun appCommandCharacteristic(): BluetoothGattCharacteristic? = appCommandChar

    override fun getGattCallback(): BleManagerGattCallback = ConnectionCallbacks()

    /**
     * The library runs the service check, initialization and invalidation through this client's
     * own overrides, so the two required members here are never reached. What this callback adds:
     * completed characteristic writes and MTU changes, including those of the OTA writes made
     * straight on the BluetoothGatt, go on to the manager's OTA callbacks. It is built inside the
     * library's constructor, before this client's fields are set, so it reads them only when a
     * callback comes.
     */
    private inner class ConnectionCallbacks : BleManagerGattCallback() {
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean = false

        override fun onServicesInvalidated() {}

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            manager.otaWriteCallback?.invoke(BluetoothGatt.GATT_SUCCESS)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int) {
            manager.mtu = mtu
            manager.otaMtuCallback?.invoke(mtu, BluetoothGatt.GATT_SUCCESS)
        }
    }

    /**
     * Returning false makes the library refuse the device; in both false cases every cached
     * reference is cleared first, so nothing stale survives.
     */
    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        this.gatt = gatt
        val service = gatt.getService(BleConstants.SERVICE_UUID)
        if (service == null) {
            AilyLog.e(TAG, "isRequiredServiceSupported: 未找到服务 ${BleConstants.SERVICE_UUID}")
            AilyLog.critical("BLE_SERVICE_UNSUPPORTED", "reason=required_service_missing")
            clearGattReferences()
            return false
        }
        appCommandChar = service.getCharacteristic(BleConstants.CHAR_APP_COMMAND_UUID)
        deviceResponseChar = service.getCharacteristic(BleConstants.CHAR_DEVICE_RESPONSE_UUID)
        recordingDataChar = service.getCharacteristic(BleConstants.CHAR_RECORDING_DATA_UUID)
        otaFileChar = service.getCharacteristic(BleConstants.CHAR_OTA_FILE_UUID)
        audioFileChar = service.getCharacteristic(BleConstants.CHAR_AUDIO_FILE_UUID)
        logFileChar = service.getCharacteristic(BleConstants.CHAR_LOG_FILE_UUID)

        if (appCommandChar == null || deviceResponseChar == null) {
            AilyLog.e(TAG, "isRequiredServiceSupported: 未找到必要特征值")
            AilyLog.critical("BLE_SERVICE_UNSUPPORTED", "reason=required_characteristic_missing")
            clearGattReferences()
            return false
        }
        return true
    }

    override fun initialize() {
        // Requests are queued in order, MTU first, then the five notification enables. If the MTU
        // request fails, the manager falls back to 23 and the OTA MTU callback receives the
        // failing status.
        requestMtu(503).with { _, mtu ->
            AilyLog.i(TAG, "requestMtu: mtu=$mtu")
        }.fail { _, status ->
            AilyLog.w(TAG, "requestMtu: 失败 status=$status，继续初始化 Notify")
            manager.mtu = 23
            manager.otaMtuCallback?.invoke(23, status)
        }.enqueue()

        enableNotify(deviceResponseChar)
        enableNotify(recordingDataChar)
        enableNotify(otaFileChar)
        enableNotify(audioFileChar)
        enableNotify(logFileChar)
    }

    override fun onDeviceReady() {
        super.onDeviceReady()
        // Set only once the library reports the queued setup requests done, so CONNECTED means
        // notifications have been requested too.
        manager.connectionStateHolder.value = BleConnectionState.CONNECTED
        AilyLog.i("BleManager", "Nordic: MTU 与 Notify 初始化完成，连接成功")
    }

    override fun onServicesInvalidated() {
        clearGattReferences()
    }

    fun handleDisconnect(reason: Int) {
        // Cleared even on a repeated callback, so later writes fail fast.
        clearGattReferences()
        if (disconnectHandled) {
            AilyLog.d(TAG, "notifyDisconnected: 已处理过断连，忽略重复回调 reason=$reason")
            return
        }
        disconnectHandled = true
        AilyLog.i(TAG, "notifyDisconnected: reason=$reason")
        // Pending response entries are dropped, so a reply arriving late after a reconnect finds
        // no entry.
        manager.pendingResponses.clear()
        manager.connectionStateHolder.value = BleConnectionState.DISCONNECTED
        AilyLog.i("BleManager", "Nordic: 设备已断开")
    }

    /**
     * Each attempt is bounded by timeoutMs, so with timeoutMs=2000 the call can take about 2000 +
     * 100 + 2000 = 4100 ms before throwing. otaWriteCallback fires once per failed attempt, so up to
     * twice per call.
     */
    suspend fun writeCommand(data: ByteArray, timeoutMs: Long) {
        // The characteristic is read once here; a disconnect during the retries does not change
        // which object is written.
        val char = appCommandChar ?: throw BleException.Disconnected("写入特征值为空")
        var lastError: Exception? = null
        // 最多尝试两次，两次之间间隔 100ms
        repeat(2) { attempt ->
            try {
                withTimeout(timeoutMs) {
                    WriteCharacteristicLambda(this@NordicBleClient, char, data)()
                }
                // Leaves writeCommand on the first success, so the second attempt runs only after
                // a failure.
                return
            } catch (e: Exception) {
                lastError = e
                val status = statusOf(e)
                manager.otaWriteCallback?.invoke(status)
                // The pause comes only after the first failure; after the second the loop ends and
                // the error is thrown.
                if (attempt < 1) delay(100L)
            }
        }
        // For example, a RequestFailedException with status 5 on the final attempt becomes
        // SendFailed "发送失败: status=5".
        throw lastError?.toBleExceptionWithContext("发送失败") ?: BleException.SendFailed("发送失败")
    }

    /**
     * Same timeout and retry behaviour as writeCommand.
     */
    suspend fun sendCommand(data: ByteArray, timeoutMs: Long) {
        writeCommand(data, timeoutMs)
    }

    /** 异步发送命令，不等待写入结果 */
    fun writeCommandNoWait(data: ByteArray) {
        val char = appCommandChar ?: throw BleException.Disconnected("写入特征值为空")
        // Throws at once when there is no command characteristic. Any later failure only surfaces
        // through otaWriteCallback.
        createWriteRequest(char, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).split(DefaultMtuSplitter()).with { _, value ->
            AilyLog.d(TAG, "writeCommandNoWait: sent=${value.value?.let { formatHex(it) }.orEmpty()}")
        }.fail { _, status ->
            AilyLog.w(TAG, "writeCommandNoWait: 失败 status=$status")
            // The failure status goes to the OTA write callback as well as the log.
            manager.otaWriteCallback?.invoke(status)
        }.enqueue()
    }

    /**
     * Returns the library request without queuing it; the caller must attach callbacks and call
     * enqueue, as writeCommandNoWait does.
     */
    fun createWriteRequest(characteristic: BluetoothGattCharacteristic, data: ByteArray, writeType: Int) =
        writeCharacteristic(characteristic, data, writeType)

    /**
     * Each byte becomes two upper-case hex digits separated by spaces, e.g. bytes 0x0A and -1 give
     * "0A FF".
     */
    private fun formatHex(bytes: ByteArray): String =
        bytes.joinToString(" ") { String.format("%02X", it) }

    /**
     * Exceptions that carry no GATT status are reported as 0x0101, so otaWriteCallback always
     * receives a number.
     */
    private fun statusOf(e: Exception): Int = if (e is RequestFailedException) e.status else 0x0101

    /**
     * A BleException passes through unchanged; anything not listed becomes ConnectionFailed with
     * the prefix and the original message.
     */
    private fun Exception.toBleExceptionWithContext(prefix: String): BleException = when (this) {
        is BluetoothDisabledException -> BleException.BluetoothDisabled()
        is DeviceDisconnectedException -> BleException.Disconnected()
        is RequestFailedException -> BleException.SendFailed("$prefix: status=${this.status}", this)
        is InvalidRequestException -> BleException.SendFailed("$prefix: 请求无效", this)
        is BleException -> this
        else -> BleException.ConnectionFailed("$prefix: $message", this)
    }

    /**
     * Unlike the send mapping, a RequestFailedException here becomes ConnectionFailed with a
     * status-specific text, e.g. status -5 with isInitializing false yields the link-timeout
     * message.
     */
    fun toConnectException(e: Exception): BleException = when (e) {
        is BluetoothDisabledException -> BleException.BluetoothDisabled()
        is DeviceDisconnectedException -> BleException.Disconnected()
        is RequestFailedException -> BleException.ConnectionFailed(connectFailureMessage(e.status), e)
        is InvalidRequestException -> BleException.ConnectionFailed("连接失败: 请求无效", e)
        is BleException -> e
        else -> BleException.ConnectionFailed("连接失败: ${e.message}", e)
    }

    companion object {
        private const val TAG = "AilyNordicBleClient"
    }

}
