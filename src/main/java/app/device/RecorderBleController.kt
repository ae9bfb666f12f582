/*
 * Drives a recorder over BLE through a lazily created SDK manager. It maps the SDK's state,
 * notification and scan flows into app types and sends recording, query and file commands.
 * Firmware upgrades run through an OTA transfer manager fed by the connection's callbacks. The
 * manager, its receiver-tracking context and the transfer session are created under stateLock and
 * dropped together by releaseManagerIfIdle; after that, the next call builds a fresh manager.
 * Teardown relies on shared bookkeeping: observed holds every GATT seen, ignoredGatts holds the
 * closed ones, and pendingDisconnect marks a bind whose link has not yet surfaced as a GATT.
 */
package app.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.SystemClock
import cn.evvevia.ble.BleConnectionState
import cn.evvevia.ble.BleConstants
import cn.evvevia.ble.BleDevice
import cn.evvevia.ble.BleException
import cn.evvevia.ble.BleManager
import cn.evvevia.ble.RecordingMode
import cn.evvevia.ble.BleNotification
import com.evvevia.ota.OtaChipTarget
import com.evvevia.ota.OtaTransferManager
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import no.nordicsemi.android.ble.BleManager as NordicBleManager

class RecorderBleController(
    context: Context,
    transport: BleTransport? = null,
) : RecorderBackend, FailureClassifier {
    /**
     * The application context is kept rather than the passed one, so the controller holds no
     * short-lived context such as an activity.
     */
    private val appContext = context.applicationContext
    /**
     * Guards creation and clearing of manager, bleEnvironment, session and sessionManager;
     * ensureManager, transferSession and releaseManagerIfIdle all lock on it.
     */
    private val stateLock = Any()
    /**
     * The default transport reads whichever manager is current at call time. After
     * releaseManagerIfIdle clears it, disconnect does nothing, currentGatt is null and
     * isDisconnected reports true.
     */
    private val transport: BleTransport = transport ?: object : BleTransport {
        override fun disconnect() {
            manager?.disconnect()
        }

        // Creates the manager on demand and connects by MAC address; the Boolean result goes back
        // through bindDevice unchanged.
        override suspend fun bind(address: String): Boolean =
            ensureManager().connectByMacAddress(address, "")

        override val currentGatt: BluetoothGatt?
            get() = manager?.gatt

        /** 通过反射找到 SDK 内部的底层连接对象并释放；失败时返回 false。 */
        override fun releaseNativeConnection(): Boolean {
            val current = manager ?: return false
            return runCatching {
                var released = false
                // Takes the first declared field of the SDK manager whose type is a Nordic
                // BleManager; if there is none, nothing is closed and false is returned.
                val field = BleManager::class.java.declaredFields.firstOrNull { NordicBleManager::class.java.isAssignableFrom(it.type) }
                if (field != null) {
                    field.isAccessible = true
                    // The as? cast yields null for a null or differently typed value, leaving
                    // released false.
                    val nativeManager = field.get(current) as? NordicBleManager
                    if (nativeManager != null) {
                        nativeManager.close()
                        released = true
                    }
                }
                released
            }.getOrDefault(false)
        }

        override fun isDisconnected(): Boolean {
            // A missing manager counts as disconnected, as does DISCONNECTED; CONNECTING and
            // DISCONNECTING count as not disconnected here.
            val state = manager?.connectionState?.value
            return state == null || state == BleConnectionState.DISCONNECTED
        }
    }
    private val vendor = "examplevendor"
    /**
     * Computed once per controller and attached to every scanned device by mapScannedDevice.
     */
    private val manufacturerGroup = RecorderFactory.create()
    /**
     * Holds the raw reply of the latest startRecording and is written before the file name is
     * parsed from it.
     */
    @Volatile override var lastStartResponse: ByteArray = ByteArray(0)
        private set

    @Volatile private var lastStopResponse: ByteArray = ByteArray(0)
    /**
     * Volatile so that the unlocked first read in ensureManager sees a manager published under
     * stateLock by another thread.
     */
    @Volatile private var manager: BleManager? = null
    /**
     * The session is tied to the manager it was built on; transferSession rebuilds it when
     * sessionManager no longer matches the current manager.
     */
    private var session: BleWifiTransferSession? = null
    private var sessionManager: BleManager? = null
    /**
     * The context the current manager was built with. releaseManagerIfIdle asks it to unregister
     * everything and keeps the manager if that fails.
     */
    @Volatile private var bleEnvironment: ReceiverTrackingContext? = null
    /**
     * Identity sets, so GATT objects that compare equal are still tracked and closed separately.
     * Nothing here removes entries: observed keeps every GATT seen, and ignoredGatts holds those
     * already closed.
     */
    private val observed = Collections.newSetFromMap(IdentityHashMap<BluetoothGatt, Boolean>())
    private val ignoredGatts = Collections.newSetFromMap(IdentityHashMap<BluetoothGatt, Boolean>())
    /**
     * True while a bind may have opened a link that no GATT exposes yet. It blocks the quick
     * release path and gates the reflective native release in closeConnections.
     */
    private var pendingDisconnect = false
    /**
     * The last address passed to bindDevice, used for unbonding and for waiting on the native link
     * to drop.
     */
    @Volatile private var remoteAddress: String? = null

    /** 每次开始录音前递增。 */
    @Volatile override var recordingStartCount: Long = 0L
        private set

    /**
     * Every connection state, mapped to a [ConnectionStatus]; StateEventCollector counts any state
     * other than DISCONNECTED as connected.
     */
    override fun observeState(): Flow<ConnectionStatus> =
        ConnectionStateFlow(ensureManager().connectionState)

    /**
     * Drops only raw-data notifications with an empty payload; every other notification type
     * passes whatever it carries.
     */
    fun deviceNotificationsFlow(): Flow<BleNotification> =
        ensureManager().deviceNotifications.filter { it !is BleNotification.RawData || it.data.isNotEmpty() }

    override fun deviceEvents(): Flow<RecordingEvent> = NotificationFlow(deviceNotificationsFlow())

    override fun recordingStream() = ensureManager().recordingStreamData

    /**
     * Bluetooth availability is checked when the flow is collected, not when scanDevices is
     * called; a missing service, a missing adapter or a disabled adapter all fail as
     * bluetooth_disabled.
     */
    override fun scanDevices(): Flow<AilyScannedDevice> =
        flow {
            val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = bluetoothManager?.adapter
            if (bluetoothManager == null || adapter == null || !adapter.isEnabled) {
                throw IllegalStateException("bluetooth_disabled")
            }
            emitAll(ScanResultFlow(ensureManager().scanDevices(), this@RecorderBleController))
        }
            .catch { cause -> ScanErrorMapper()(this, cause) }

    override suspend fun bindDevice(address: String): Boolean {
        // Tracking first puts a GATT left over from an earlier bind into observed before the flag
        // is raised.
        val gatt = trackCurrentGatt()
        // True only when nothing is known to be connected: no current GATT, a disconnected
        // transport, and every GATT ever seen already closed (vacuously true when none was seen).
        val hadNoKnownGatt = gatt == null && transport.isDisconnected() &&
            observed.all { it in ignoredGatts }
        // Set before binding so that a link opened during bind, but not yet visible as a GATT,
        // still blocks the early release path in closeConnections.
        pendingDisconnect = true
        remoteAddress = address
        var clearPending = false
        return try {
            transport.bind(address)
        } catch (t: Exception) {
            // The flag may clear only for failures that cannot have opened a link (Bluetooth off,
            // device not found, bad argument), and only when nothing was connected before or
            // after. Timeouts and other failures leave it set.
            val disconnected = hadNoKnownGatt && transport.isDisconnected() && (
                t is BleException.BluetoothDisabled ||
                    t is BleException.DeviceNotFound ||
                    t is IllegalArgumentException
            )
            clearPending = disconnected
            throw t
        } finally {
            val current = trackCurrentGatt()
            // The flag stays set only when no unclosed GATT is visible. Example: bind succeeds and
            // a new GATT appears, so current is not ignored and the flag becomes false; bind times
            // out with no GATT, so current is null, clearPending is false and the flag stays true.
            pendingDisconnect = (current == null || current in ignoredGatts) && !clearPending
        }
    }

    /**
     * Tracks before and after disconnecting, so a GATT that appears or changes during disconnect
     * still lands in observed for closeConnections.
     */
    override fun cancel() {
        trackCurrentGatt()
        transport.disconnect()
        trackCurrentGatt()
    }

    /**
     * SDK failures map to fixed codes; any other throwable falls through to the FailureClassifier
     * default.
     */
    override fun failureCode(failure: Throwable): String? = when (failure) {
        is BleException.Timeout -> "connection_timeout"
        is BleException.ConnectionFailed,
        is BleException.Disconnected,
        is BleException.SendFailed -> "connection_failed"
        is BleException.BluetoothDisabled -> "bluetooth_disabled"
        is BleException.DeviceNotFound -> "device_not_found_on_air"
        else -> super<FailureClassifier>.failureCode(failure)
    }

    override suspend fun upgradeFirmware(
        files: Map<String, RecorderFirmwarePackage>,
        minBattery: Int,
        onProgress: (RecorderFirmwareProgress) -> Unit,
    ): RecorderFirmwareResult {
        // Accepts one to three packages, and every key must equal the upper-cased form of a
        // COMPONENTS entry, so a key in any other case is rejected.
        if (files.isEmpty() || files.size > 3) throw IllegalArgumentException("ota_plan_invalid")
        files.keys.forEach {
            if (it !in COMPONENTS.map { target -> target.uppercase(Locale.ROOT) }) {
                throw IllegalArgumentException("ota_plan_invalid")
            }
        }
        // The gatt and both characteristics are captured before the preflight so they can be
        // compared by identity afterward.
        val gatt = ensureManager().gatt ?: throw IllegalStateException("ota_connection_unavailable")
        val writeCharacteristic = ensureManager().writeCharacteristic ?: throw IllegalStateException("ota_connection_unavailable")
        val otaCharacteristic = ensureManager().otaCharacteristic ?: throw IllegalStateException("ota_connection_unavailable")
        if (!ensureManager().isConnected) throw IllegalArgumentException("ota_connection_unavailable")
        // The files are checked against their sizes and hashes, and the recorder against the
        // battery floor and an idle recording state, giving target -> canonical path.
        val preparedPackages = withContext(Dispatchers.IO) {
            FirmwareCheck(files, minBattery, this@RecorderBleController)(this)
        }
        // The preflight may take time. If the link dropped, or the manager now exposes a different
        // gatt or characteristic object, the upgrade is refused instead of using objects from an
        // older connection; a reconnection producing new objects counts as changed.
        if (
            !ensureManager().isConnected ||
            gatt !== ensureManager().gatt ||
            writeCharacteristic !== ensureManager().writeCharacteristic ||
            otaCharacteristic !== ensureManager().otaCharacteristic
        ) throw IllegalArgumentException("ota_preflight_changed")
        return coroutineScope {
            val currentManager = ensureManager()
            // Passed to JitterBuffer so it can check whether the controller still holds the
            // manager this upgrade started on.
            fun isSameManager(): Boolean = manager === currentManager
            val otaManager = OtaTransferManager()
            otaManager.init(gatt, writeCharacteristic, otaCharacteristic)
            val totalBytes = files.values.sumOf { it.size }
            // Example: MCU with 200 bytes and BT with 300 bytes logs targets=[MCU:200,BT:300]
            // totalBytes=500.
            val targets = files.entries.joinToString(",") { "${it.key}:${it.value.size}" }
            AppLogger.logInfo("RecorderCard") {
                "ota start targets=[$targets] totalBytes=$totalBytes"
            }
            // Notifications are queued in the jitter buffer and reach the OTA manager through
            // BleNotificationCallback, not straight from the SDK callback.
            val jitter = JitterBuffer(
                this,
                ::isSameManager,
                BleNotificationCallback(otaManager),
            )
            // Progress-logging state: a line is written only when the stage, the target or the
            // tens bucket changes, or at 100.
            var lastLoggedStage: String? = null
            var lastLoggedTarget: String? = null
            var lastDecileLogged = -1
            fun onNotify(value: ByteArray) {
                // Only notifications whose first byte is one of the two OTA opcodes are logged,
                // showing at most eight bytes; every notification is still enqueued.
                if (value.isNotEmpty() && (value[0] == BleConstants.CMD_BLUETOOTH_OTA || value[0] == BleConstants.CMD_TRIGGER_OTA)) {
                    AppLogger.logDebug("RecorderCard") {
                        val head = value.take(8).joinToString(" ") { "%02X".format(it) }
                        "ota notify len=${value.size} head=[$head]"
                    }
                }
                jitter.enqueue(value)
            }
            // Callbacks are set on the manager captured at start and cleared from that same
            // manager in finally, even if the controller has since moved to another manager.
            currentManager.setOtaCallbacks(::onNotify, MtuChangeCallback(otaManager), CharacteristicWriteCallback(otaManager))
            try {
                // valueOf throws for any key that is not an OtaChipTarget name.
                val result = otaManager.runUpgrade(preparedPackages.mapKeys { OtaChipTarget.valueOf(it.key) }) {
                    val progress = it.progress.coerceIn(0, 100)
                    val stage = it.stage.name.lowercase(Locale.ROOT)
                    val target = it.target?.name
                    // Example: 57 and then 59 in the same stage and target both fall in decile 5,
                    // so only 57 is logged, while onProgress receives both.
                    val decile = progress / 10
                    if (stage != lastLoggedStage || target != lastLoggedTarget || decile != lastDecileLogged || progress == 100) {
                        lastLoggedStage = stage
                        lastLoggedTarget = target
                        lastDecileLogged = decile
                        AppLogger.logDebug("RecorderCard") { "ota progress stage=$stage target=$target percent=$progress" }
                    }
                    onProgress(RecorderFirmwareProgress(progress, stage, target, it.message))
                }.toTransferOutcome()
                AppLogger.logInfo("RecorderCard") {
                    "ota completed success=${result.success} completed=${result.completedTargets} failed=${result.failedTarget} error=${result.errorCode}"
                }
                result
            } finally {
                // Runs on success, failure or cancellation. Callbacks go first so nothing new
                // reaches the buffer, the buffer stops under NonCancellable so a cancelled upgrade
                // still waits for it, and the OTA manager is released last.
                currentManager.clearOtaCallbacks()
                withContext(NonCancellable) { JitterBufferStop(jitter)(this) }
                otaManager.release()
            }
        }
    }

    override suspend fun pauseTransfer() {
        // Does nothing when no session exists, including after releaseManagerIfIdle cleared it.
        session?.pause()
    }

    /** 断开并关闭所有观察到的 GATT，随后解除配对并释放管理器；全部成功时返回 true。 */
    override suspend fun closeConnections(): Boolean {
        // Counts any GATT opened since the last call before the path is chosen.
        trackCurrentGatt()
        // Quick path: no pending bind, no current GATT, and every GATT seen already closed, so
        // only unbonding and manager release remain.
        if (canReleaseConnection()) {
            removeBondIfNeeded()
            return releaseManagerIfIdle()
        }
        // A failed transport disconnect is remembered in ok but does not stop the per-GATT
        // teardown.
        var ok = try {
            transport.disconnect()
            true
        } catch (_: Exception) {
            false
        }
        trackCurrentGatt()

        val activeGatts = observed.filter { it !in ignoredGatts }
        // Disconnect failures are ignored here, because the wait and the close step below decide
        // the outcome.
        activeGatts.forEach { gatt ->
            try {
                gatt.disconnect()
            } catch (_: Exception) {
            }
        }
        val disconnected = awaitDisconnected(activeGatts)
        // Closed GATTs go into ignoredGatts so later calls skip them; a GATT whose close throws
        // stays unclosed and sets ok to false.
        for (gatt in observed.toList()) {
            if (gatt in ignoredGatts) continue
            try {
                gatt.close()
                ignoredGatts += gatt
            } catch (_: Exception) {
                ok = false
            }
        }
        trackCurrentGatt()

        var nativeReleased = false
        // The reflective release is tried only for a bind that may have opened a link never
        // exposed as a GATT: flag set, no GATT ever seen, transport disconnected and no current
        // GATT.
        if (
            pendingDisconnect &&
            observed.isEmpty() &&
            transport.isDisconnected() &&
            transport.currentGatt == null
        ) {
            nativeReleased = transport.releaseNativeConnection()
        }
        // Clears the flag only when the native release succeeded and the system stops listing the
        // bound address within the wait.
        if (nativeReleased && awaitAddressDisconnected(remoteAddress)) pendingDisconnect = false
        // A failed disconnect or close, a timed-out wait, or a still-pending link returns false
        // without unbonding, and the manager is kept.
        if (!ok || !disconnected || pendingDisconnect) return false
        // Re-checks because trackCurrentGatt may have found a new unclosed GATT during teardown.
        if (observed.any { it !in ignoredGatts }) return false
        removeBondIfNeeded()
        return releaseManagerIfIdle()
    }

    private suspend fun awaitDisconnected(gatts: List<BluetoothGatt>): Boolean {
        if (gatts.isEmpty()) return true
        val addresses = gatts.mapNotNull { gatt ->
            try {
                gatt.device?.address
            } catch (_: Exception) {
                null
            }
        }
        // If any address could not be read, the wait is skipped and treated as success; a missing
        // Bluetooth service does the same.
        if (addresses.size != gatts.size || addresses.isEmpty()) return true
        val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return true
        // Polls the system's connected GATT devices every 100 ms for up to 3 seconds: true once
        // none of the addresses appear, false at the deadline.
        val deadline = SystemClock.elapsedRealtime() + 3_000L
        while (true) {
            val connected = bluetoothManager
                .getConnectedDevices(BluetoothProfile.GATT)
                ?.map { it.address }
                ?.toSet()
                .orEmpty()
            if (connected.none { it in addresses }) return true
            if (SystemClock.elapsedRealtime() >= deadline) return false
            delay(100)
        }
    }

    private suspend fun awaitAddressDisconnected(address: String?): Boolean {
        // Unlike awaitDisconnected, a blank address, a missing service or a failed query all count
        // as not disconnected, which keeps pendingDisconnect set.
        if (address.isNullOrBlank()) return false
        val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        val deadline = SystemClock.elapsedRealtime() + 3_000L
        while (true) {
            val connected = runCatching {
                bluetoothManager
                    .getConnectedDevices(BluetoothProfile.GATT)
                    ?.map { it.address }
                    ?.toSet()
                    .orEmpty()
            }.getOrElse { return false }
            if (address !in connected) return true
            if (SystemClock.elapsedRealtime() >= deadline) return false
            delay(100)
        }
    }

    override suspend fun queryDeviceInfo(): Map<String, Any?>? {
        // Returns null when the reply cannot be parsed; otherwise a flat map tagged with its
        // source and the local time it was read.
        val info = AilyDeviceResponseParser.parseDeviceInfo(ensureManager().getDeviceInfo()) ?: return null
        return mapOf(
            "wifiEnabled" to info.wifiEnabled,
            "usbEnabled" to info.usbEnabled,
            "recording" to info.recording,
            "recordingCode" to info.recordingCode,
            "battery" to info.batteryPercent,
            "chargingState" to info.chargingState,
            "micGain" to info.micGain,
            "firmwareVersion" to info.firmwareVersion,
            "disk" to info.disk,
            "source" to "query24",
            "observedAtMs" to System.currentTimeMillis(),
        )
    }

    override suspend fun queryDiskUsage(): Map<String, Any?>? {
        val usage = AilyDeviceResponseParser.parseDiskUsage(ensureManager().getDiskUsage()) ?: return null
        // used and total are always null here; capacity is reported through the kilobyte fields
        // and capacityValid.
        return mapOf(
            "used" to null,
            "total" to null,
            "fileCount" to usage.fileCount,
            "rawUsage" to usage.rawUsage,
            "usedKilobytes" to usage.usedKilobytes,
            "totalKilobytes" to usage.totalKilobytes,
            "capacityValid" to usage.capacityValid,
            "source" to "queryE8",
            "observedAtMs" to System.currentTimeMillis(),
        )
    }

    override val transferSession: BleWifiTransferSession get() {
        // Reuses the cached session only if it was built on the current manager. The nested lock
        // taken by ensureManager is on the same monitor and is reentrant.
        synchronized(stateLock) {
            val currentManager = ensureManager()
            val existing = session
            if (existing != null && sessionManager === currentManager) return existing
            return BleWifiTransferSession(appContext, currentManager).also {
                session = it
                sessionManager = currentManager
            }
        }
    }

    /**
     * Double-checked creation: the unlocked volatile read covers the common case, and the second
     * read under stateLock keeps two threads from each building a manager.
     */
    private fun ensureManager(): BleManager = manager ?: synchronized(stateLock) {
        manager ?: run {
            AilyLogBridge.initialize(appContext)
            val environment = ReceiverTrackingContext(appContext)
            BleManager(environment).also {
                manager = it
                bleEnvironment = environment
            }
        }
    }

    /**
     * Records the current GATT by identity, so the same object is counted once. An unclosed GATT
     * clears the pending flag because closeConnections will now disconnect and close it directly.
     */
    private fun trackCurrentGatt(): BluetoothGatt? {
        // Returns null without touching the sets or the flag when the transport has no GATT.
        val current = transport.currentGatt ?: return null
        observed += current
        if (current !in ignoredGatts) pendingDisconnect = false
        return current
    }

    private fun canReleaseConnection(): Boolean {
        // Empty observed returns false, so a session where no GATT was ever seen takes the full
        // teardown in closeConnections.
        if (pendingDisconnect || transport.currentGatt != null) return false
        if (observed.isEmpty()) return false
        // True only when closeConnections has already closed every GATT seen.
        return observed.all { it in ignoredGatts }
    }

    private fun removeBondIfNeeded() {
        // Returns quietly when there is no bound address, no Bluetooth service or adapter, or
        // getRemoteDevice rejects the address.
        val address = remoteAddress ?: return
        val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val adapter = bluetoothManager.adapter ?: return
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (_: Exception) {
            return
        }
        try {
            // removeBond is reached by reflection and only for devices not in BOND_NONE; any
            // reflective failure is logged as a warning and otherwise ignored.
            if (device.bondState != BluetoothDevice.BOND_NONE) {
                BluetoothDevice::class.java.getMethod("removeBond").invoke(device)
            }
        } catch (e: Exception) {
            AppLogger.logWarning("RecorderCard", e) {
                "removeBond unavailable"
            }
        }
    }

    fun releaseManagerIfIdle(): Boolean {
        synchronized(stateLock) {
            val environment = bleEnvironment
            // If the context cannot unregister everything, nothing is cleared and false is
            // returned. Otherwise manager, context and session are dropped together, so the next
            // ensureManager builds a new manager; observed and ignoredGatts are kept.
            if (environment != null && !environment.unregisterAll()) return false
            manager = null
            bleEnvironment = null
            session = null
            sessionManager = null
            return true
        }
    }

    override suspend fun startRecording(timeoutSeconds: Int): String? {
        // The timeout is validated before anything is sent.
        RecordResponseParser.checkTimeoutSeconds(timeoutSeconds)
        lastStartResponse = runRecordingCommand("开始录音") {
            // Cancellation is checked before the counter rises, so a cancelled start neither
            // counts nor sends.
            coroutineContext.ensureActive()
            recordingStartCount++
            ensureManager().startRecording(timeoutSeconds)
        }
        return RecordResponseParser.parseFileName(lastStartResponse)
    }

    override suspend fun stopRecording() {
        // The reply is stored before it is checked, so lastStopResponse holds it even when the
        // check fails.
        lastStopResponse = runRecordingCommand("停止录音") {
            ensureManager().stopRecording()
        }
        RecordResponseParser.checkRecordControlResponse(lastStopResponse, BleConstants.RECORDING_STOP.toInt())
    }

    override suspend fun pauseRecording() {
        val response = runRecordingCommand("暂停录音") {
            ensureManager().pauseRecording()
        }
        // Pause and resume each check the reply against the code of the command that was sent.
        RecordResponseParser.checkRecordControlResponse(response, BleConstants.RECORDING_PAUSE.toInt())
    }

    override suspend fun resumeRecording() {
        val response = runRecordingCommand("继续录音") {
            ensureManager().resumeRecording()
        }
        RecordResponseParser.checkRecordControlResponse(response, BleConstants.RECORDING_RESUME.toInt())
    }

    override suspend fun setRecordingMode(mode: RecordingMode) {
        // The enum becomes the protocol's mode code, which is sent as a byte, and the reply is
        // checked against that same code.
        val modeCode = when (mode) {
            RecordingMode.LOCAL -> BleConstants.RECORDING_MODE_LOCAL.toInt()
            RecordingMode.REAL_TIME -> BleConstants.RECORDING_MODE_REAL_TIME.toInt()
        }
        val response = runRecordingCommand("设置录音模式 $mode") {
            ensureManager().setRecordingMode(modeCode.toByte())
        }
        RecordResponseParser.checkRecordModeResponse(response, modeCode)
    }

    override suspend fun queryRecordingMode() = ensureManager().queryRecordingMode()

    suspend fun queryRecordingStatus() = ensureManager().queryRecordingStatus()

    override suspend fun recordingStatus() = queryRecordingStatus()

    /** 固件更新前查验录音状态与电量。 */
    suspend fun firmwareConditions(): RecorderFirmwareConditions =
        readFirmwareConditions(ensureManager().deviceNotifications, { queryRecordingStatus() }, { queryBattery() })

    override suspend fun startRealTimeUpload() {
        // Each upload command's reply is checked against the opcode that was sent.
        RecordResponseParser.checkUploadResponse(ensureManager().startRealTimeUpload(), opcode = BleConstants.CMD_REAL_TIME_UPLOAD_START.toInt())
    }

    override suspend fun stopRealTimeUpload() {
        RecordResponseParser.checkUploadResponse(ensureManager().stopRealTimeUpload(), opcode = BleConstants.CMD_REAL_TIME_UPLOAD_STOP.toInt())
    }

    /** 下发当前系统时间（Unix 秒）。 */
    suspend fun applySystemTime(): Boolean {
        // Milliseconds are truncated to whole seconds, e.g. 12_345 ms becomes 12 s; true is
        // returned whenever syncTime does not throw.
        ensureManager().syncTime(System.currentTimeMillis() / 1000L)
        return true
    }

    override suspend fun syncTime(): Boolean = applySystemTime()

    /** 发送绑定确认指令（0x0B 0x01，15 秒超时），判断设备是否应答成功。 */
    suspend fun awaitDeviceBinding(): Boolean =
        try {
            // A timeout is rethrown as device_binding_timeout; a reply that is not an
            // acknowledgment yields false.
            isAckResponse(ensureManager().sendCommand(byteArrayOf(BleConstants.CMD_BIND_DEVICE, BleConstants.DEVICE_BIND), 15_000L))
        } catch (e: BleException.Timeout) {
            throw BleProtocolException("device_binding_timeout", e)
        }

    override suspend fun checkBinding(): Boolean = awaitDeviceBinding()

    suspend fun queryBattery() = AilyDeviceResponseParser.parseBattery(ensureManager().queryBattery())

    override suspend fun batteryLevel() = queryBattery()

    override suspend fun markAppTag() = requireConfirmedResponse(ensureManager().appTagMark())

    override suspend fun queryFirmwareVersion(): Map<String, String>? {
        val response = ensureManager().queryVersion()
        // The raw reply is logged as unsigned hex at debug level before it is parsed.
        AppLogger.logDebug("RecorderFirmware") {
            "queryVersion raw(size=${response.size})=" + response.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        }
        return parseFirmwareVersion(response)
    }

    override suspend fun deleteFile(fileName: String) = ensureManager().deleteFile(fileName)

    override suspend fun deleteAllFiles() = ensureManager().deleteAllFiles()

    /**
     * Both readers are lambdas, so collectFileEntries decides whether and how often each one
     * queries the device.
     */
    override suspend fun listFiles() = collectFileEntries(
        { parseMainFileList(ensureManager().getFileList()) },
        { page: Int, pageSize: Byte -> parseAltFileList(ensureManager().getFileListByPage(page, pageSize)) },
    )

    override suspend fun setLanguage(language: Byte): Boolean =
        isCompletionAck(ensureManager().setLanguage(1, language))

    /**
     * Reading this creates a manager if none exists.
     */
    override val isConnected: Boolean get() = ensureManager().isConnected

    /**
     * Manufacturer IDs come from the raw scan record, and every device carries the controller's
     * manufacturerGroup.
     */
    internal fun mapScannedDevice(device: BleDevice): AilyScannedDevice =
        AilyScannedDevice(
            device.macAddress,
            device.name,
            device.rssi,
            device.sn,
            device.deviceType,
            device.clientId,
            ManufacturerData.parseManufacturerIds(device.rawScanRecord),
            manufacturerGroup,
        )

    /**
     * Logs each reply as hex with its byte count and returns it unchanged; exceptions from the
     * operation pass through unlogged.
     */
    private suspend fun runRecordingCommand(logContext: String, operation: suspend () -> ByteArray): ByteArray =
        operation().also { AppLogger.logDebug("RecorderCard") { "$logContext 应答：${it.toHex()}（${it.size} 字节）" } }

    companion object

    /**
     * 连接状态流：把 BLE 连接状态映射为 [ConnectionStatus]。
     */
    class ConnectionStateFlow(private val upstream: Flow<BleConnectionState>) : Flow<ConnectionStatus> {
        override suspend fun collect(collector: FlowCollector<ConnectionStatus>) {
            // Each collect starts its own collection of the manager's state flow.
            upstream.collect(ConnectionStateCollector(collector))
        }
    }

    class ConnectionStateCollector(
        private val collector: FlowCollector<ConnectionStatus>
    ) : FlowCollector<BleConnectionState> {
        // 未列出的状态一律视为已断开
        override suspend fun emit(value: BleConnectionState) {
            val mapped = when (value) {
                BleConnectionState.CONNECTED -> ConnectionStatus.CONNECTED
                BleConnectionState.CONNECTING -> ConnectionStatus.CONNECTING
                BleConnectionState.DISCONNECTING -> ConnectionStatus.DISCONNECTING
                else -> ConnectionStatus.DISCONNECTED
            }
            collector.emit(mapped)
        }
    }

    /**
     * 设备事件流：把每条 BLE 通知映射为 [RecordingEvent]。
     */
    class NotificationFlow(private val upstream: Flow<BleNotification>) : Flow<RecordingEvent> {
        override suspend fun collect(collector: FlowCollector<RecordingEvent>) {
            upstream.collect(NotificationCollector(collector))
        }
    }

    class NotificationCollector(
        private val collector: FlowCollector<RecordingEvent>
    ) : FlowCollector<BleNotification> {
        override suspend fun emit(value: BleNotification) {
            // One notification yields exactly one event, so events follow the filtered
            // notifications one to one.
            val mapped = value.toDeviceEvent()
            collector.emit(mapped)
        }
    }

    /**
     * Plain function objects that forward the connection's MTU, write and notification callbacks
     * to the OTA manager.
     */
    class MtuChangeCallback(private val manager: OtaTransferManager) : (Int, Int) -> Unit {
        override fun invoke(mtu: Int, status: Int) {
            manager.onMtuChanged(mtu, status)
        }
    }

    class CharacteristicWriteCallback(private val manager: OtaTransferManager) : (Int) -> Unit {
        override fun invoke(status: Int) {
            manager.onCharacteristicWrite(status)
        }
    }

    /**
     * 在协程中停止 JitterBuffer。
     */
    class JitterBufferStop(private val jitterBuffer: JitterBuffer) {
        suspend operator fun invoke(scope: CoroutineScope) {
            jitterBuffer.stop()
        }
    }

    class BleNotificationCallback(private val manager: OtaTransferManager) : (ByteArray) -> Unit {
        override fun invoke(value: ByteArray) {
            manager.onBleNotification(value)
        }
    }

    class FirmwareCheck(
        private val plan: Map<String, RecorderFirmwarePackage>,
        private val minBattery: Int,
        private val controller: RecorderBleController
    ) {
        /**
         * The conditions check is passed uncalled, as a reference bound to controller, so
         * nothing is queried at this point.
         */
        suspend operator fun invoke(scope: CoroutineScope) =
            validateOtaPlan(plan, minBattery, FirmwareConditionsRef(controller)::checkFirmwareConditions)
    }

    /**
     * 固件更新的条件查验钩子。
     */
    class FirmwareConditionsRef(private val receiver: RecorderBleController) {
        /**
         * Defers the condition check until validateOtaPlan calls it.
         */
        suspend fun checkFirmwareConditions() = receiver.firmwareConditions()
    }

    /**
     * 查询设备电量。
     */
    class QueryBatteryRef(private val receiver: RecorderBleController) {
        suspend fun queryBattery() = receiver.queryBattery()
    }

    /**
     * 扫描结果流：把扫到的 [BleDevice] 映射为 [AilyScannedDevice]，逐台记录日志后转发。
     */
    class ScanResultFlow(private val upstream: Flow<BleDevice>, private val controller: RecorderBleController) : Flow<AilyScannedDevice> {
        override suspend fun collect(collector: FlowCollector<AilyScannedDevice>) {
            upstream.collect(ScanResultCollector(collector, controller))
        }
    }

    class ScanResultCollector(
        private val collector: FlowCollector<AilyScannedDevice>,
        private val controller: RecorderBleController
    ) : FlowCollector<BleDevice> {
        override suspend fun emit(value: BleDevice) {
            val scannedDevice = controller.mapScannedDevice(value)
            // Logs only whether client ID, serial and model are present, not their values, along
            // with RSSI and manufacturer IDs.
            AppLogger.logDebug("RecorderScan") {
                "上报 rssi=${scannedDevice.rssi} mfr=${scannedDevice.manufacturerDataIds} " +
                "clientIdPresent=${scannedDevice.clientId.isNotBlank()} " +
                "snPresent=${scannedDevice.serialNumber.isNotBlank()} modelPresent=${scannedDevice.deviceType.isNotBlank()}"
            }
            collector.emit(scannedDevice)
        }
    }

    /**
     * 错误映射钩子：蓝牙关闭转为 bluetooth_disabled 错误，其余异常原样抛出。
     */
    class ScanErrorMapper {
        /**
         * Declared to return Unit but always throws, so collection ends with either the mapped
         * error or the original one.
         */
        suspend operator fun invoke(collector: FlowCollector<*>, cause: Throwable): Unit {
            if (cause is BleException.BluetoothDisabled) {
                throw IllegalStateException("bluetooth_disabled", cause)
            }
            throw cause
        }
    }
}
