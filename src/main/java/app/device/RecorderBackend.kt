/*
 * Lists every operation the device channel uses. Flows carry link state, device events, scan
 * results and the live audio stream; suspend calls issue recorder commands. Several commands
 * return raw response bytes that callers parse, for example with RecordResponseParser.
 */
package app.device

import cn.evvevia.ble.RecordingMode
import kotlinx.coroutines.flow.Flow

/**
 * The recorder backend as the device channel drives it; RecorderBleController is the one
 * implementation.
 */
interface RecorderBackend : FailureClassifier {
    val transferSession: BleWifiTransferSession
    fun observeState(): Flow<ConnectionStatus>
    fun deviceEvents(): Flow<RecordingEvent>
    /**
     * Raw Opus fragments. LiveRecorder subscribes before startRecording so that early fragments
     * are not missed.
     */
    fun recordingStream(): Flow<ByteArray>
    val recordingStartCount: Long
    val lastStartResponse: ByteArray
    val isConnected: Boolean
    suspend fun setLanguage(language: Byte): Boolean
    suspend fun queryRecordingMode(): ByteArray
    suspend fun pauseTransfer()
    suspend fun closeConnections(): Boolean
    suspend fun queryFirmwareVersion(): Map<String, String>?
    suspend fun upgradeFirmware(
        files: Map<String, RecorderFirmwarePackage>,
        minBattery: Int,
        onProgress: (RecorderFirmwareProgress) -> Unit,
    ): RecorderFirmwareResult
    suspend fun listFiles(): List<AilyFileEntry>
    suspend fun syncTime(): Boolean
    suspend fun deleteFile(fileName: String): ByteArray
    suspend fun bindDevice(address: String): Boolean
    suspend fun queryDeviceInfo(): Map<String, Any?>?
    suspend fun queryDiskUsage(): Map<String, Any?>?
    suspend fun batteryLevel(): Int?
    suspend fun checkBinding(): Boolean
    suspend fun markAppTag(): ByteArray
    /**
     * Raw status bytes; the waveform and status callers read them through
     * RecordResponseParser.parseRecordStatus.
     */
    suspend fun recordingStatus(): ByteArray
    suspend fun deleteAllFiles(): ByteArray
    fun scanDevices(): Flow<AilyScannedDevice>
    fun cancel()
    /**
     * Returns the file name the recorder assigned. The recording channel treats null as
     * recording_state_unverified.
     */
    suspend fun startRecording(timeoutSeconds: Int): String?
    suspend fun stopRecording()
    suspend fun pauseRecording()
    suspend fun resumeRecording()
    /**
     * The recording channel calls this before startRecording: REAL_TIME for a capture, LOCAL
     * otherwise.
     */
    suspend fun setRecordingMode(mode: RecordingMode)
    suspend fun startRealTimeUpload()
    suspend fun stopRealTimeUpload()
}
