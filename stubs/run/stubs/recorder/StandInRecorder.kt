// Stand-in for the voice recorder, the BLE device that the app drives (a device is not rebuilt).
// It lives in Robolectric's Bluetooth shadows: it advertises its identity to LE scans
// (manufacturer data 0x4E64 and 0x5241), answers connectGatt with the recorder's service
// 6e400001-… and its characteristics, takes the app's writes on the command characteristic, and
// answers on the response characteristic in the forms the app's parsers read; for a firmware
// upgrade it takes the image's packets on the OTA characteristic and checks their MD5. It records,
// streams its microphone as Opus in real-time mode, sends a recording's file, pauses it on request
// and hands the rest to its Wi-Fi side (stubs.wifi, when `wifi` is set), which serves its
// recordings while its Wi-Fi is on. Every reply is computed from its state and the command. Set it up with its public state and helpers
// (recordings, battery, …), then install(); extend it with on(code) { … } for a command and
// onWrite(uuid) { … } for a characteristic. Everything it does runs on the main looper, as the
// library's own callbacks do, so whoever drives it pumps that looper (run.DartSide.pumpUntil).
package stubs.recorder

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cn.evvevia.ble.BleConstants
import com.evvevia.ota.OtaChipTarget
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import stubs.wifi.WifiDevice

open class StandInRecorder(
    val address: String = "C0:DE:C0:DE:00:01",
    var name: String = "Recorder-0001",
) {
    /** A recording the recorder holds: its name, its bytes and its length in seconds. */
    class Recording(val name: String, val bytes: ByteArray, val durationSeconds: Int)

    // ---- State: set it before install() or at any time during a run. ----

    /** 8 bytes; the first two are the company id (0x4E64, little-endian: "dN"). */
    var clientId = "dN000001"
    /** 16 bytes. */
    var serialNumber = "SN20240000000001"
    /** The first two bytes are the model id (0x5241, little-endian: "AR"). */
    var deviceType = "AR-1"
    var rssi = -52
    var battery = 80
        set(value) { field = value; notify(BleConstants.CHAR_DEVICE_RESPONSE_UUID, bytes(0x43, value)) }
    var charging = false
        set(value) { field = value; notify(BleConstants.CHAR_DEVICE_RESPONSE_UUID, bytes(0x42, if (value) 1 else 0)) }
    /** "vMAIN.WIFI.MCU". */
    var firmwareVersion = "v1.2.3"
    /** The largest ATT MTU it accepts. */
    var maxMtu = 517
    var storageKilobytes = 4_194_304L
    val recordings = LinkedHashMap<String, Recording>()
    /** 0 idle, 1 recording, 2 paused (the codes of its recording-state notification). */
    var recordingState = 0
        private set
    var currentRecording: String? = null
        private set
    /** 0x01 local, 0x11 real-time upload. */
    var mode = 0x01
    var language = 0
    var bound = false
    var usbEnabled = false
    var autoDelete = false
    var logEnabled = false
    var deviceLog = ByteArray(0)
    var wifiEnabled = false
    var wifiSsid = "Recorder-AP"
    var uploadMode = 0
    /** The phone's time as the last time sync set it (Unix seconds), and when that was. */
    var clockSeconds: Long? = null
    private var clockSetAt = 0L
    var realTimeUpload = false
        private set
    /**
     * The bytes of the n-th frame sent on the recording characteristic during real-time upload: by
     * default its microphone's 440 Hz tone as it encodes audio, five 80-byte 20 ms Opus packets.
     */
    var liveFrame: (Int) -> ByteArray = { n -> toneFrame(n) }
    /** The recorder's Wi-Fi side: it serves the recordings while the recorder's Wi-Fi is on. */
    var wifi: WifiDevice? = null
        set(value) { field = value; syncWifi() }
    val messages = ArrayList<String>()
    /** Images it received and verified, not yet applied, and images it flashed, by chip. */
    val verifiedFirmware = HashMap<OtaChipTarget, ByteArray>()
    val flashedFirmware = HashMap<OtaChipTarget, ByteArray>()
    /** The index of an OTA data packet that it loses (-1: none), so the image it gets differs. */
    var loseOtaPacket = -1

    // ---- The link, as the app sees it. ----

    val main = Handler(Looper.getMainLooper())
    var gatt: BluetoothGatt? = null
        private set
    private var app: BluetoothGattCallback? = null
    private val enabledNotifications = HashSet<UUID>()
    var mtu = 23
        private set
    private var dropping = false
    private var installed = false
    private val service = BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val handlers = HashMap<Int, (ByteArray) -> Unit>()
    private val writeHandlers = HashMap<UUID, (ByteArray) -> Unit>()
    private var recordedMs = 0L
    private var resumedAt = 0L
    private var recordingCount = 0
    private var liveSequence = 0
    private var otaTarget: OtaChipTarget? = null
    private var otaMd5 = ByteArray(0)
    private val otaImage = ByteArrayOutputStream()
    private var otaPackets = 0

    init {
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        characteristic(BleConstants.CHAR_APP_COMMAND_UUID, write)
        characteristic(BleConstants.CHAR_OTA_FILE_UUID, write or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        listOf(
            BleConstants.CHAR_DEVICE_RESPONSE_UUID, BleConstants.CHAR_RECORDING_DATA_UUID,
            BleConstants.CHAR_AUDIO_FILE_UUID, BleConstants.CHAR_LOG_FILE_UUID,
        ).forEach { characteristic(it, BluetoothGattCharacteristic.PROPERTY_NOTIFY) }
        onWrite(BleConstants.CHAR_APP_COMMAND_UUID) { command ->
            if (command.isNotEmpty()) handlers[command[0].toInt() and 0xFF]?.invoke(command)
        }
        onWrite(BleConstants.CHAR_OTA_FILE_UUID) { packet ->
            if (otaTarget != null && otaPackets++ != loseOtaPacket) otaImage.write(packet)
        }
        commands()
        firmwareUpgrade()
    }

    private fun characteristic(uuid: UUID, properties: Int) {
        val characteristic = BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE)
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            characteristic.addDescriptor(BluetoothGattDescriptor(BleConstants.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        service.addCharacteristic(characteristic)
    }

    /** Handles the command whose first byte is [code]; replaces the handler it had. */
    fun on(code: Int, handler: (ByteArray) -> Unit) {
        handlers[code] = handler
    }

    /** Handles what the app writes on the characteristic [uuid]. */
    fun onWrite(uuid: UUID, handler: (ByteArray) -> Unit) {
        writeHandlers[uuid] = handler
    }

    fun addRecording(name: String, bytes: ByteArray, durationSeconds: Int) {
        recordings[name] = Recording(name, bytes, durationSeconds)
    }

    /** Puts the recorder within reach of the phone: it advertises and accepts GATT connections. */
    fun install(): StandInRecorder {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (!adapter.isEnabled) shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        installed = true
        advertise(device)
        return this
    }

    /** The link drops, as when the recorder goes out of range. */
    fun dropLink() {
        val current = gatt ?: return
        dropping = true
        current.disconnect()
    }

    /** Sends [value] on the characteristic [uuid] when the app has turned its notifications on. */
    fun notify(uuid: UUID, value: ByteArray) {
        val current = gatt ?: return
        val callback = app ?: return
        val characteristic = service.getCharacteristic(uuid)
        main.post {
            if (uuid in enabledNotifications && gatt === current) callback.onCharacteristicChanged(current, characteristic, value)
        }
    }

    /** Answers on the response characteristic. */
    fun reply(vararg values: Any) = notify(BleConstants.CHAR_DEVICE_RESPONSE_UUID, bytes(*values))

    /** Presses the recorder's tag button (trigger mode 1); the app's tag mark is mode 2. */
    fun pressTagButton() = reportTag(1)

    /** The recorder switches its work mode and says so. */
    fun switchWorkMode(workMode: Int) = notify(BleConstants.CHAR_DEVICE_RESPONSE_UUID, bytes(0xF5, workMode))

    /** Seconds recorded in the current recording. */
    fun recordedSeconds(): Int =
        ((recordedMs + if (recordingState == 1) SystemClock.elapsedRealtime() - resumedAt else 0L) / 1000).toInt()

    /** Sends [data] on the characteristic [uuid] in packets of MTU - 3 bytes, then runs [then]. */
    fun stream(uuid: UUID, data: ByteArray, then: () -> Unit = {}) {
        val size = (mtu - 3).coerceAtLeast(20)
        var offset = 0
        fun next() {
            // Eight packets every 10 ms, about what a BLE link carries, so the app's buffers keep up.
            repeat(8) {
                if (offset >= data.size) return@repeat
                notify(uuid, data.copyOfRange(offset, minOf(offset + size, data.size)))
                offset += size
            }
            if (offset < data.size) main.postDelayed(::next, 10) else main.post(then)
        }
        main.post(::next)
    }

    private fun advertise(device: BluetoothDevice) {
        if (!installed) return
        if (gatt == null) {
            val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
            if (scanner != null) {
                val result = ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), rssi, SystemClock.elapsedRealtimeNanos())
                shadowOf(scanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            }
        }
        main.postDelayed({ advertise(device) }, 100)
    }

    private fun advertisingData(): ByteArray {
        val out = ByteArrayOutputStream()
        fun structure(type: Int, data: ByteArray) {
            out.write(data.size + 1); out.write(type); out.write(data)
        }
        structure(0x01, byteArrayOf(0x06))
        structure(0x09, name.toByteArray())
        // A manufacturer's structure starts with its id; the recorder's identity fields start with it too.
        structure(0xFF, clientId.toByteArray() + serialNumber.toByteArray())
        structure(0xFF, deviceType.toByteArray())
        return out.toByteArray()
    }

    private fun attach(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        app = shadow.gattCallback
        gatt = newGatt
        mtu = 23
        enabledNotifications.clear()
        shadow.setGattCallback(Relay(newGatt))
        shadow.addDiscoverableService(service)
        for (characteristic in service.characteristics) shadow.allowCharacteristicNotification(characteristic)
        // The link comes up a moment later, as a real device answers.
        main.postDelayed({ if (gatt === newGatt) newGatt.connect() }, 20)
    }

    /** Stands between the shadow GATT and the app's callback: what the app writes reaches the recorder. */
    private inner class Relay(private val link: BluetoothGatt) : BluetoothGattCallback() {
        private val app = this@StandInRecorder.app!!

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val reason = if (dropping && newState == BluetoothProfile.STATE_DISCONNECTED) 8 else status
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                dropping = false
                if (this@StandInRecorder.gatt === link) {
                    this@StandInRecorder.gatt = null
                    realTimeUpload = false
                }
            }
            main.post { app.onConnectionStateChange(gatt, reason, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            main.post { app.onServicesDiscovered(gatt, status) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            val agreed = minOf(mtu, maxMtu)
            main.post {
                this@StandInRecorder.mtu = agreed
                app.onMtuChanged(gatt, agreed, status)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val value = descriptor.value ?: ByteArray(0)
            main.post {
                val uuid = descriptor.characteristic.uuid
                if (value.isNotEmpty() && value[0].toInt() != 0) enabledNotifications += uuid else enabledNotifications -= uuid
                app.onDescriptorWrite(gatt, descriptor, status)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value?.copyOf() ?: ByteArray(0)
            main.post {
                app.onCharacteristicWrite(gatt, characteristic, status)
                if (this@StandInRecorder.gatt === link) writeHandlers[characteristic.uuid]?.invoke(value)
            }
        }
    }

    // ---- The commands it knows, each answered from its state. ----

    private fun commands() {
        on(0x24) {
            val version = firmwareVersion.toByteArray().copyOf(9)
            reply(0x24, flag(wifiEnabled), flag(usbEnabled), recordingState, battery, flag(charging), 0x10, 0x10, version, diskText())
        }
        on(0xE1) { reply(0xE1, battery) }
        on(0xE3) { reply(0xE3, firmwareVersion.toByteArray()) }
        on(0xE8) { reply(0xE8, 0, recordings.size, diskText()) }
        on(0x1E) {
            val current = currentRecording
            if (current == null) reply(0x1E, 0) else reply(0x1E, 1, u16(recordedSeconds()), nameField(current))
        }
        on(0x0E) { reply(0x0E, 1, mode) }
        on(0x0D) { command ->
            val wanted = command.u8(1)
            val ok = wanted == 0x01 || wanted == 0x11
            if (ok) mode = wanted
            reply(0x0D, wanted, flag(ok))
        }
        on(0x01) { command -> startRecording(command.u8(1)) }
        on(0x02) { command -> controlRecording(command.u8(1)) }
        on(0x30) { realTimeUpload = true; reply(0x30, 1); sendLive() }
        on(0x31) { realTimeUpload = false; reply(0x31, 1) }
        on(0x03) { reply(0x03, fileEntries(recordings.values.take(PAGE), withIndex = true, first = 0)) }
        on(0x48) { command ->
            val perPage = PAGE * command.u8(2).coerceAtLeast(1)
            val first = command.u8(1) * perPage
            reply(0x48, fileEntries(recordings.values.drop(first).take(perPage), withIndex = false, first = first))
        }
        on(0x04) { command -> upload(command.text(1), 0L) { found -> reply(0x04, flag(found)) } }
        on(0x44) { command ->
            if (command.u8(1) == 0) return@on pauseUpload()
            val length = command.u8(2)
            val offset = command.u32(3 + length)
            upload(command.text(2), offset) { found -> reply(0x44, command.u8(1), flag(found)) }
        }
        on(0x05) { command -> reply(0x05, flag(recordings.remove(command.text(1)) != null)) }
        on(0x1D) { recordings.clear(); reply(0x1D, 1) }
        on(0x06) { command ->
            val old = recordings.values.elementAtOrNull(command.u8(1))
            val newName = command.text(2)
            if (old != null) {
                recordings.remove(old.name)
                recordings[newName] = Recording(newName, old.bytes, old.durationSeconds)
            }
            reply(0x06, flag(old != null))
        }
        on(0x0B) { command -> bound = command.u8(1) == 1; reply(0x0B, command.u8(1), 1) }
        on(0x46) { command ->
            if (command.u8(1) == 1) language = command.u8(2)
            reply(0x46, 1, language)
        }
        on(0x49) {
            reply(0x49, flag(recordingState != 0))
            if (recordingState != 0) reportTag(2)
        }
        on(0xE5) { command ->
            clockSeconds = command.u32(1)
            clockSetAt = SystemClock.elapsedRealtime()
        }
        on(0xF3) { command ->
            wifiEnabled = command.u8(1) == 1
            reply(0xF3, 1)
            val info = "ssid:$wifiSsid".toByteArray()
            if (wifiEnabled) reply(0xF4, info.size, info) else reply(0xF4, 0)
            syncWifi()
        }
        on(0xE4) { command -> usbEnabled = command.u8(1) == 1; reply(0xE4, 1) }
        on(0x21) { reply(0x21, flag(usbEnabled)) }
        on(0x45) { command ->
            if (command.size > 1) autoDelete = command.u8(1) == 1
            reply(0x45, if (command.size > 1) 1 else flag(autoDelete))
        }
        on(0xF8) { command ->
            when (command.u8(1)) {
                0 -> { logEnabled = command.u8(2) == 1; reply(0xF8, 1) }
                1 -> { reply(0xF8, 1); stream(BleConstants.CHAR_LOG_FILE_UUID, deviceLog) { reply(0xF8, 2) } }
                else -> reply(0xF8, 0)
            }
        }
        on(0xF9) { reply(0xF9, "$serialNumber,$deviceType".toByteArray()) }
        on(0x0A) { command -> uploadMode = command.u8(1); reply(0x0A, uploadMode, 1) }
        on(0x25) { command ->
            messages += command.text(2)
            reply(0x25, command.u8(1), 1)
        }
        on(0x41) { command ->
            name = String(command, 1, command.size - 1).trim('\u0000')
            reply(0x41, 1)
        }
        on(0xE9) { command ->
            val accepted = command.u8(1) == 0xFF
            if (accepted) {
                recordings.clear(); bound = false; language = 0
            }
            reply(0xE9, flag(accepted))
        }
        on(0x09) {
            reply(0x09, 1)
            main.postDelayed(::dropLink, 50)
        }
    }

    /** F6 03 query; F6 <prepare code> + MD5; F6 02 finish (02 verified, 03 not); E6 <trigger code>. */
    private fun firmwareUpgrade() {
        on(0xF6) { command ->
            when {
                command.size == 18 -> {
                    val target = OtaChipTarget.entries.firstOrNull { it.prepareCode == command.u8(1) }
                    val ready = target != null && recordingState == 0
                    otaTarget = if (ready) target else null
                    otaMd5 = command.copyOfRange(2, 18)
                    otaImage.reset()
                    otaPackets = 0
                    reply(0xF6, flag(ready))
                }
                command.u8(1) == 0x03 -> reply(0xF6, if (recordingState == 0) 1 else 3)
                command.u8(1) == 0x02 -> {
                    val target = otaTarget
                    val image = otaImage.toByteArray()
                    val verified = target != null && MessageDigest.getInstance("MD5").digest(image).contentEquals(otaMd5)
                    if (verified) verifiedFirmware[target!!] = image
                    otaTarget = null
                    reply(0xF6, if (verified) 2 else 3)
                }
            }
        }
        on(0xE6) { command ->
            val target = OtaChipTarget.entries.firstOrNull { it.triggerCode == command.u8(1) }
            val image = target?.let { verifiedFirmware.remove(it) }
            if (image != null) {
                flashedFirmware[target] = image
                // The flashed chip reports the next version number.
                val parts = firmwareVersion.removePrefix("v").split(".").toMutableList()
                parts[target.versionIndex] = ((parts[target.versionIndex].toIntOrNull() ?: 0) + 1).toString()
                firmwareVersion = "v" + parts.joinToString(".")
            }
            // The main chip restarts into its new image without a word; the others answer.
            if (target == OtaChipTarget.MAIN) {
                if (image != null) main.postDelayed(::dropLink, 100)
            } else {
                reply(0xE6, command.u8(1), flag(image != null))
            }
        }
    }

    private fun startRecording(powerOn: Int) {
        if (recordingState != 0) return reply(0x01, 0)
        recordingCount++
        val name = "REC%04d.opus".format(recordingCount)
        currentRecording = name
        recordingState = 1
        recordedMs = 0
        resumedAt = SystemClock.elapsedRealtime()
        reply(0x01, 1, 1, name.toByteArray())
        sendLive()
    }

    private fun controlRecording(subcommand: Int) {
        val ok = when (subcommand) {
            0 -> recordingState != 0
            1 -> recordingState == 2
            2 -> recordingState == 1
            else -> false
        }
        if (ok) {
            val seconds = recordedSeconds()
            when (subcommand) {
                0 -> {
                    val name = currentRecording!!
                    recordings[name] = Recording(name, recordedAudio(seconds), seconds)
                    currentRecording = null
                    recordingState = 0
                }
                1 -> { recordingState = 1; resumedAt = SystemClock.elapsedRealtime() }
                2 -> { recordedMs += SystemClock.elapsedRealtime() - resumedAt; recordingState = 2 }
            }
        }
        reply(0x02, subcommand, flag(ok))
    }

    /** What a recording made on the recorder holds: the live frames of its seconds, 10 a second (100 ms each). */
    open fun recordedAudio(seconds: Int): ByteArray {
        val out = ByteArrayOutputStream()
        repeat(seconds * 10) { out.write(liveFrame(it)) }
        return out.toByteArray()
    }

    // Sent while a real-time upload was asked for, or while recording in real-time mode.
    private fun sendLive() {
        if (!(realTimeUpload || mode == 0x11) || recordingState == 0 || gatt == null) return
        if (recordingState == 1) notify(BleConstants.CHAR_RECORDING_DATA_UUID, liveFrame(liveSequence++))
        main.postDelayed(::sendLive, 100)
    }

    /** The recording being sent over BLE and how many of its bytes went out; a pause stops it there. */
    private var sending: String? = null
    private var sent = 0

    private fun upload(path: String, offset: Long, answer: (Boolean) -> Unit) {
        val recording = recordings[path]
        val found = recording != null && offset <= recording.bytes.size
        answer(found)
        if (!found) return
        val data = recording!!.bytes
        sending = path
        sent = offset.toInt()
        fun next() {
            if (sending != path) return
            val size = (mtu - 3).coerceAtLeast(20)
            // Eight packets every 10 ms, about what a BLE link carries, so the app's buffers keep up.
            repeat(8) {
                if (sent >= data.size) return@repeat
                notify(BleConstants.CHAR_AUDIO_FILE_UUID, data.copyOfRange(sent, minOf(sent + size, data.size)))
                sent = minOf(sent + size, data.size)
            }
            if (sent < data.size) {
                main.postDelayed(::next, 10)
                return
            }
            sending = null
            // The end of the file follows its last packet a moment later, as on the device.
            main.postDelayed({ reply(0x04, 2) }, 30)
        }
        main.post(::next)
    }

    /** 0x44 0x00: stops the file it is sending; the rest can come over Wi-Fi from where it stopped. */
    private fun pauseUpload() {
        val name = sending
        reply(0x44, 0, flag(name != null))
        if (name == null) return
        sending = null
        wifi?.sentOverBle?.put(name, sent)
        // The NACK that ends the paused file follows its acknowledgement at once.
        reply(0x04, 0)
    }

    /** The Wi-Fi side is on while the recorder's Wi-Fi is, and holds its recordings. */
    private fun syncWifi() {
        val device = wifi ?: return
        device.wifiOn = wifiEnabled
        recordings.values.forEach { device.files[it.name] = it.bytes }
    }

    /** A tag report: seconds into the recording, trigger mode, the recorder's clock, the recording's length so far. */
    private fun reportTag(triggerMode: Int) {
        val clock = (clockSeconds ?: 0L) + (SystemClock.elapsedRealtime() - clockSetAt) / 1000
        val seconds = recordedSeconds().toLong()
        reply(0xFF, u32(seconds), triggerMode, u32(clock), u32(seconds))
    }

    private fun diskText(): ByteArray {
        val used = recordings.values.sumOf { it.bytes.size.toLong() } / 1024
        return "$used / $storageKilobytes".toByteArray()
    }

    private fun fileEntries(list: List<Recording>, withIndex: Boolean, first: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(list.size)
        list.forEachIndexed { i, recording ->
            if (withIndex) out.write(first + i)
            out.write(u16(recording.durationSeconds))
            out.write(nameField(recording.name))
            out.write(u32(recording.bytes.size.toLong()))
        }
        return out.toByteArray()
    }

    companion object {
        private val microphone by lazy {
            OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_AUDIO).apply { bitrate = 32_000; useVBR = false }
        }

        /** The n-th 100 ms of a 440 Hz tone, encoded. */
        fun toneFrame(n: Int): ByteArray = synchronized(microphone) {
            val samples = ShortArray(1600) { (sin(2 * PI * 440 * (n * 1600 + it) / 16_000) * 12_000).toInt().toShort() }
            (0 until 5).map { p -> ByteArray(80).also { microphone.encode(samples, p * 320, 320, it, 0, 80) } }
                .reduce(ByteArray::plus)
        }

        /** Entries in one file-list reply. */
        const val PAGE = 10

        /** Bytes from Ints (one byte each) and ByteArrays, in order. */
        fun bytes(vararg values: Any): ByteArray {
            val out = ByteArrayOutputStream()
            for (value in values) when (value) {
                is ByteArray -> out.write(value)
                is Int -> out.write(value)
                else -> error("not a byte: $value")
            }
            return out.toByteArray()
        }

        fun flag(on: Boolean) = if (on) 1 else 0
        fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
        fun u32(value: Long) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
        fun nameField(name: String) = name.toByteArray().let { byteArrayOf(it.size.toByte()) + it }
        fun ByteArray.u8(index: Int) = if (index < size) this[index].toInt() and 0xFF else 0
        fun ByteArray.u32(index: Int): Long = (0..3).fold(0L) { acc, i -> (acc shl 8) or u8(index + i).toLong() }
        /** A length-prefixed UTF-8 text whose length byte is at [index]. */
        fun ByteArray.text(index: Int) = String(this, index + 1, minOf(u8(index), size - index - 1))
    }
}
