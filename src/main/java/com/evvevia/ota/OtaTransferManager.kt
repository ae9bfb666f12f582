/*
 * Runs a command-and-reply firmware upgrade over BLE, sending two-byte opcode commands on one
 * characteristic and file data in 500-byte packets on another. Each suspending call parks its
 * waiter in shared state: mtuCallback, writeContinuation or a per-opcode reply queue in
 * pendingResponses. The GATT callbacks onMtuChanged, onCharacteristicWrite and onBleNotification
 * complete those waiters, so the owner of the BluetoothGatt callback must forward them here. init
 * must run before any command, because every write path returns early while gatt or a
 * characteristic is null. release resets all shared state to its defaults.
 */
package com.evvevia.ota

import app.ota.OtaLocalFirmware
import app.ota.ResponseCancelHandler
import app.ota.ResponseWaiter
import app.ota.WriteCommandLambda
import app.ota.WriteOtaDataLambda

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import cn.evvevia.logging.AilyLog

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeoutException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * OTA 传输管理器，处理 BLE 命令收发、MTU 协商。
 *
 * 协议命令码：
 *   - 0xF6 xx: 准备升级 / 结束传输 / 查询状态 / 下载进度
 *   - 0xE6 xx: 触发升级 (子命令 target)
 */
class OtaTransferManager {

    /**
     * Replies are routed by their first byte. Commands start with CMD_F6 or CMD_E6, so those bytes
     * are also the pendingResponses keys. toHex prints each byte as two upper-case digits, so 0xF6
     * shows as "F6".
     */
    companion object {
        private const val TAG = "OtaTransferManager"
        /** 命令等待超时 (ms) */
        private const val COMMAND_TIMEOUT_MS = 20_000L
        /** 每包数据大小 */
        private const val DATA_CHUNK_SIZE = 500
        /** 默认 MTU */
        private const val DEFAULT_MTU = 23

        // ===== 命令码常量 =====
        private const val CMD_F6 = 0xF6.toByte()    // 准备/结束/查询/进度

        /** 将字节数组格式化为十六进制字符串 */
        fun toHex(data: ByteArray): String = data.joinToString(" ") { String.format("%02X", it) }

        /**
         * Accepts only F6 frames whose second byte is 02 or 03. Waiting therefore ends on either
         * finish status, and sendFinishTransfer's caller tells them apart. Every frame tested is
         * logged, including rejected ones.
         */
        private val FINISH_ACK_MATCHER: (ByteArray) -> Boolean = { response ->
            val match = response.size >= 2 && response[0] == CMD_F6 && (response[1] == 0x02.toByte() || response[1] == 0x03.toByte())
            AilyLog.d(TAG, "sendFinishTransfer: 收到响应 ${toHex(response)}, match=$match")
            match
        }

        /**
         * Accepts F6 frames with second byte 01 or 03. queryFirmwareState ignores the returned
         * frame, so this matcher only decides when that wait ends.
         */
        private val QUERY_ACK_MATCHER: (ByteArray) -> Boolean = { response ->
            val match = response.size >= 2 && response[0] == CMD_F6 && (response[1] == 0x01.toByte() || response[1] == 0x03.toByte())
            AilyLog.d(TAG, "queryFirmwareState: 收到响应 ${toHex(response)}, match=$match")
            match
        }

        /**
         * Accepts F6 frames with second byte 00 or 01. Both end the wait, but sendFirmware goes on
         * only for 01 and throws PrepareFailed for 00.
         */
        private val PREPARE_ACK_MATCHER: (ByteArray) -> Boolean = { response ->
            val match = response.size >= 2 && response[0] == CMD_F6 && (response[1] == 0x00.toByte() || response[1] == 0x01.toByte())
            AilyLog.d(TAG, "sendPrepare: 收到响应 ${toHex(response)}, match=$match")
            match
        }

        /**
         * Requires at least three bytes because sendTrigger reads the status from the third byte.
         * The second byte must echo the low eight bits of target.triggerCode, so a reply for
         * another chip is not taken.
         */
        private fun buildTriggerAckMatcher(target: OtaChipTarget): (ByteArray) -> Boolean = { response ->
            val match = response.size >= 3 && response[0] == CMD_E6 && response[1] == (target.triggerCode and 0xFF).toByte()
            AilyLog.d(TAG, "sendTrigger: 收到响应 ${toHex(response)}, match=$match")
            match
        }
        private const val CMD_E6 = 0xE6.toByte()    // 触发升级
    }

    /**
     * These three references are set together by init and cleared together by release. Each write
     * path checks them for null first.
     */
    internal var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var otaCharacteristic: BluetoothGattCharacteristic? = null

    /** 当前协商到的 MTU */
    internal var mtu = DEFAULT_MTU

    /** MTU 变更通知回调 */
    private var mtuCallback: ((Int) -> Unit)? = null

    /** BLE 写命令响应等待（通用 byte[] 通知分发） */
    internal val pendingResponses = ConcurrentHashMap<Byte, LinkedBlockingQueue<ByteArray>>()

    /** onCharacteristicWrite 异步回调的 continuation */
    internal var writeContinuation: CancellableContinuation<Boolean>? = null

    /**
     * Fixed order of chip targets: WIFI, MCU, MAIN.
     */
    internal val chipTargets = listOf(OtaChipTarget.WIFI, OtaChipTarget.MCU, OtaChipTarget.MAIN)

    /**
     * 初始化传输管理器
     * 
     * @param gatt BluetoothGatt 实例
     * @param writeChar OTA 写特征
     * @param otaChar OTA 数据特征
     */
    fun init(
        gatt: BluetoothGatt,
        writeChar: BluetoothGattCharacteristic,
        otaChar: BluetoothGattCharacteristic
    ) {
        // Only the references are stored here. mtu keeps its current value until requestMtu or
        // onMtuChanged changes it.
        this.gatt = gatt
        this.writeCharacteristic = writeChar
        this.otaCharacteristic = otaChar
        AilyLog.i(TAG, "init: 初始化完成, gatt=${gatt.device.address}, writeChar=${writeChar.uuid}, otaChar=${otaChar.uuid}")
    }

    /**
     * 释放资源
     */
    fun release() {
        AilyLog.i(TAG, "release: 释放资源")
        gatt = null
        writeCharacteristic = null
        otaCharacteristic = null
        // mtu goes back to DEFAULT_MTU, so the next requestMtu after release really asks the link
        // again instead of returning the old negotiated value.
        mtu = DEFAULT_MTU
        mtuCallback = null
        writeContinuation = null
        // Clearing the map drops queued frames. Later notifications are then only logged until a
        // new command puts a queue in place.
        pendingResponses.clear()
    }

    /**
     * BLE 通知回调 — 按命令码分发到等待中的响应队列
     */
    fun onBleNotification(data: ByteArray) {
        // An empty frame has no command byte to route by, so it is dropped.
        if (data.isEmpty()) return
        val commandCode = data[0]
        AilyLog.d(TAG, "onBleNotification: 收到通知 data=${toHex(data)}, commandCode=0x${String.format("%02X", commandCode)}, pendingQueue=${pendingResponses.containsKey(commandCode)}")
        val queue = pendingResponses[commandCode]
        if (queue != null) {
            // offer on an unbounded LinkedBlockingQueue does not block the BLE callback thread.
            // The frame waits there until the waiter polls it.
            queue.offer(data)
            AilyLog.d(TAG, "onBleNotification: 已放入响应队列")
        } else {
            val codeStr = String.format("%02X", commandCode)
            val pendingKeys = pendingResponses.keys.map { String.format("0x%02X", it) }
            // A frame whose opcode has no queue is logged with the keys currently waited on, and
            // then discarded.
            AilyLog.w(TAG, "onBleNotification: 无等待中的队列 commandCode=0x$codeStr, 当前等待keys=$pendingKeys")
        }
    }

    /**
     * onCharacteristicWrite 异步回调
     */
    fun onCharacteristicWrite(status: Int) {
        // Any status other than GATT_SUCCESS resumes the writer with false rather than an
        // exception.
        val success = status == BluetoothGatt.GATT_SUCCESS
        if (!success) {
            AilyLog.w(TAG, "onCharacteristicWrite: status=$status (非 GATT_SUCCESS)")
        }
        val continuation = writeContinuation
        if (continuation != null) {
            // The field is cleared before resuming, so a second callback for the same write finds
            // null and cannot resume the continuation again.
            writeContinuation = null
            if (continuation.isActive) continuation.resume(success)
        }
    }

    /**
     * MTU 变更回调
     */
    fun onMtuChanged(newMtu: Int, status: Int) {
        AilyLog.i(TAG, "onMtuChanged: mtu=$newMtu, status=$status")
        // On a failed negotiation mtu keeps its old value. That old value is still passed to the
        // waiter, so requestMtu always gets a number back.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mtu = newMtu
        }
        mtuCallback?.invoke(mtu)
        // The callback is cleared after one use, so only the pending requestMtu call is answered.
        mtuCallback = null
    }

    /**
     * 协商 MTU
     *
     * @param targetMtu 目标 MTU
     * @return 实际协商到的 MTU
     */
    suspend fun requestMtu(targetMtu: Int): Int {
        // Example: mtu 247 and target 185 returns 247 at once, without a GATT request.
        if (mtu >= targetMtu) {
            AilyLog.i(TAG, "requestMtu: 当前MTU=${mtu} 已满足目标=$targetMtu，跳过")
            return mtu
        }

        // With no connection the current value is returned and no request is made.
        val gatt = this.gatt ?: return mtu

        AilyLog.i(TAG, "requestMtu: 请求MTU=$targetMtu, 当前=$mtu")
        return suspendCancellableCoroutine { cont ->
            mtuCallback = { negotiatedMtu ->
                if (cont.isActive) cont.resume(negotiatedMtu)
            }
            // mtuCallback is set before this call so that an onMtuChanged arriving at once still
            // finds the waiter.
            val requested = gatt.requestMtu(targetMtu)
            AilyLog.i(TAG, "requestMtu: gatt.requestMtu() 返回=$requested")
            // Example: mtu 23, target 517, and requestMtu returns false. The coroutine resumes
            // with 23 and never waits for onMtuChanged.
            if (!requested) {
                // 请求失败，使用当前值
                mtuCallback = null
                if (cont.isActive) cont.resume(mtu)
            }

            // On cancellation the callback is dropped, so a late onMtuChanged still updates mtu
            // but resumes nothing.
            cont.invokeOnCancellation {
                mtuCallback = null
            }
        }
    }

    /**
     * 升级各芯片固件：MTU 协商、按 MCU/WIFI/主控顺序发送并校验、再逐芯片触发（[UpgradeRunner]）
     *
     * @param firmwarePaths 各芯片目标对应的本地固件路径
     * @param onUpdate 执行进度回调
     */
    suspend fun runUpgrade(
        firmwarePaths: Map<OtaChipTarget, String>,
        onUpdate: (OtaExecutionUpdate) -> Unit
    ): OtaTransferResult = withContext(Dispatchers.IO) {
        // The whole run executes on Dispatchers.IO. That includes the FileInputStream reads in
        // sendFirmware.
        UpgradeRunner(firmwarePaths, this@OtaTransferManager, onUpdate).run()
    }

    /**
     * 发送单个芯片固件：查询状态、准备、分包传输、结束并校验
     *
     * @param firmware 本地固件信息
     * @param totalBytes 本次升级全部固件的总字节数
     * @param sentBytesBefore 此前已发送的字节数
     * @param onUpdate 执行进度回调
     * @return 累计已发送的字节数
     */
    suspend fun sendFirmware(
        firmware: OtaLocalFirmware,
        totalBytes: Long,
        sentBytesBefore: Long,
        onUpdate: (OtaExecutionUpdate) -> Unit
    ): Long {
        AilyLog.i(TAG, "sendFirmware: 开始发送 ${firmware.target.displayName} 固件")
        // Its reply is awaited but not checked, so a timeout here does not stop the transfer.
        queryFirmwareState()
        onUpdate(
            OtaExecutionUpdate(
                OtaExecutionStage.PREPARING,
                if (totalBytes <= 0L) 0 else (sentBytesBefore * 100L / totalBytes).toInt().coerceIn(0, 100),
                "准备发送 ${firmware.target.displayName} 固件",
                firmware.target
            )
        )
        // Example: prepareCode 0x1A gives the command F6 1A followed by the 16 MD5 bytes. A
        // timeout returns an empty array, which fails the size check below.
        val prepareResponse = sendPrepare(firmware.target, firmware.md5Bytes)
        if (prepareResponse.size < 2 || prepareResponse[1] != 0x01.toByte()) {
            throw OtaException.PrepareFailed("${firmware.target.displayName} 固件准备失败", firmware.target)
        }
        AilyLog.i(TAG, "sendFirmware: ${firmware.target.displayName} prepare 成功")

        var sentBytes = sentBytesBefore
        // Progress counts bytes of the whole upgrade, not just this chip. Example: totalBytes 2000
        // and sentBytesBefore 500 give 25.
        var lastProgress = if (totalBytes <= 0L) 0 else (sentBytesBefore * 100L / totalBytes).toInt().coerceIn(0, 100)
        onUpdate(
            OtaExecutionUpdate(
                OtaExecutionStage.TRANSFERRING,
                lastProgress,
                "发送 ${firmware.target.displayName} 固件中",
                firmware.target
            )
        )
        var packetCount = 0
        FileInputStream(firmware.file).use { input ->
            val buffer = ByteArray(DATA_CHUNK_SIZE)
            var read = input.read(buffer)
            while (read != -1) {
                // Each packet gets its own array, so the next read into buffer cannot change a
                // packet already handed to writeOtaData. A short final read is trimmed to its real
                // length.
                val chunk = if (read == buffer.size) buffer.copyOf() else buffer.copyOf(read)
                writeOtaData(chunk)
                // Continuing the example, one full 500-byte packet brings sentBytes to 1000, and
                // progress becomes 1000*100/2000 = 50. An update is sent only when that integer
                // changes.
                sentBytes += read
                packetCount++
                val progress = if (totalBytes <= 0L) 0 else (sentBytes * 100L / totalBytes).toInt().coerceIn(0, 100)
                // 进度变化时才回调
                if (progress != lastProgress) {
                    lastProgress = progress
                    onUpdate(
                        OtaExecutionUpdate(
                            OtaExecutionStage.TRANSFERRING,
                            progress,
                            "发送 ${firmware.target.displayName} 固件中",
                            firmware.target
                        )
                    )
                }
                read = input.read(buffer)
            }
        }
        AilyLog.i(TAG, "sendFirmware: ${firmware.target.displayName} 数据发送完成, 共${packetCount}包")
        // Waits 200 ms after the last data packet before sending the finish command.
        delay(200L)

        // xx=02 校验通过
        val finishResponse = sendFinishTransfer()
        // Only status 02 passes. Status 03 and a timed-out empty reply both raise VerifyFailed,
        // after a critical log entry.
        if (finishResponse.size < 2 || finishResponse[1] != 0x02.toByte()) {
            AilyLog.critical("OTA_VERIFY_FAILED", "target=${firmware.target.name}")
            throw OtaException.VerifyFailed("${firmware.target.displayName} 固件校验失败", firmware.target)
        }
        AilyLog.i(TAG, "sendFirmware: ${firmware.target.displayName} 校验通过")
        // The running total is returned so the next chip's progress continues from where this one
        // ended.
        return sentBytes
    }

    /**
     * 触发指定芯片升级，失败时抛出 [OtaException.TriggerFailed]
     *
     * @param target 芯片目标
     * @param onUpdate 执行进度回调
     */
    suspend fun triggerUpgrade(target: OtaChipTarget, onUpdate: (OtaExecutionUpdate) -> Unit) {
        // Progress is reported as 100 before the trigger is sent, because all data has already
        // been transferred by this point.
        onUpdate(OtaExecutionUpdate(OtaExecutionStage.TRIGGERING, 100, "触发 ${target.displayName} 升级", target))
        if (!sendTrigger(target)) {
            throw OtaException.TriggerFailed("${target.displayName} 升级触发失败", target)
        }
    }

    /**
     * 准备升级
     *
     * @param target 芯片目标
     * @param md5Bytes MD5 校验值 (16 字节)
     * @return 响应数据
     */
    private suspend fun sendPrepare(target: OtaChipTarget, md5Bytes: ByteArray): ByteArray {
        // The command length follows md5Bytes, so a digest of a different size changes the frame
        // length as well.
        val cmd = ByteArray(2 + md5Bytes.size)
        cmd[0] = CMD_F6
        cmd[1] = (target.prepareCode and 0xFF).toByte()
        md5Bytes.copyInto(cmd, 2)
        AilyLog.i(TAG, "sendPrepare: target=${target.displayName}, data=${toHex(cmd)}")

        writeCommand(cmd)

        // 等待响应: F6 + status
        return awaitResponse(CMD_F6, COMMAND_TIMEOUT_MS, PREPARE_ACK_MATCHER)
    }

    /**
     * 写入 OTA 数据包
     *
     * @param data 数据包 (≤500 字节)
     */
    private suspend fun writeOtaData(data: ByteArray) {
        val otaChar = this.otaCharacteristic ?: return
        val gatt = this.gatt ?: return

        // A write callback must arrive within 5 s, or withTimeout throws
        // TimeoutCancellationException to the caller. A write that completes with false is only
        // logged, and the transfer goes on.
        if (!withTimeout(5_000L) {
            with(WriteOtaDataLambda(this@OtaTransferManager, otaChar, data, gatt)) { invoke() }
        }) {
            AilyLog.w(TAG, "writeOtaData: onCharacteristicWrite status != GATT_SUCCESS")
        }
    }

    /**
     * 结束传输
     *
     * @return 响应数据
     */
    private suspend fun sendFinishTransfer(): ByteArray {
        // The second byte is 02, the same value FINISH_ACK_MATCHER treats as the verify-passed
        // status.
        val cmd = byteArrayOf(CMD_F6, 0x02) // F6 02 = 结束传输
        AilyLog.i(TAG, "sendFinishTransfer: 发送结束命令 ${toHex(cmd)}")

        writeCommand(cmd)

        // 等待响应: F6 + xx
        // xx=02 校验通过, xx=03 校验失败
        return awaitResponse(CMD_F6, COMMAND_TIMEOUT_MS, FINISH_ACK_MATCHER)
    }

    /**
     * 触发升级
     *
     * 注意：主控发完后无需等待响应
     *
     * @param target 芯片目标
     * @return 是否成功
     */
    private suspend fun sendTrigger(target: OtaChipTarget): Boolean {
        val cmd = byteArrayOf(CMD_E6, (target.triggerCode and 0xFF).toByte())
        AilyLog.i(TAG, "sendTrigger: target=${target.displayName}, data=${toHex(cmd)}")

        val writeOk = writeCommand(cmd)
        // If the write fails, the method returns false without waiting, and triggerUpgrade turns
        // that into TriggerFailed.
        if (!writeOk) return false

        // 主控发完后不回响应
        if (target == OtaChipTarget.MAIN) {
            // MAIN counts as triggered as soon as the write succeeds. No reply is awaited for it.
            AilyLog.i(TAG, "sendTrigger: 主控触发命令写入成功，按协议不等待回包")
            return true
        }

        // WiFi/MCU 等待响应
        val response = awaitResponse(
            commandCode = CMD_E6,
            timeoutMs = COMMAND_TIMEOUT_MS,
            matcher = buildTriggerAckMatcher(target)
        )

        // The matcher only checks the echoed code. A matching reply whose third byte is not 01
        // still yields false here.
        return response.size >= 3 &&
                response[1] == (target.triggerCode and 0xFF).toByte() &&
                response[2] == 0x01.toByte()
    }

    /**
     * 查询固件升级状态
     */
    private suspend fun queryFirmwareState() {
        // The command is F6 03, while QUERY_ACK_MATCHER accepts replies with second byte 01 or 03.
        val cmd = byteArrayOf(CMD_F6, 0x03)
        AilyLog.i(TAG, "queryFirmwareState: 发送查询命令 ${toHex(cmd)}")
        writeCommand(cmd)
        awaitResponse(CMD_F6, COMMAND_TIMEOUT_MS, QUERY_ACK_MATCHER)
    }

    /**
     * 通知下载进度
     *
     * @param progress 下载进度 0-100
     */
    suspend fun notifyDownloadProgress(progress: Int) {
        // Example: progress 150 is clamped to 100 and sent as F6 06 64. No reply is awaited, but
        // writeCommand still replaces the F6 reply queue.
        val cmd = byteArrayOf(CMD_F6, 0x06, progress.coerceIn(0, 100).toByte())
        writeCommand(cmd)
    }

    // ===== 内部工具 =====

    private suspend fun writeCommand(data: ByteArray): Boolean {
        // Both fields are read once into locals, so a concurrent release cannot null them between
        // the check and the write.
        val writeChar = this.writeCharacteristic
        val gatt = this.gatt
        if (writeChar == null) {
            AilyLog.e(TAG, "writeCommand: writeCharacteristic 为 null，无法写入!")
            return false
        }
        if (gatt == null) {
            AilyLog.e(TAG, "writeCommand: gatt 为 null，无法写入!")
            return false
        }

        // A fresh reply queue for this command's code is in place before the write, so a reply
        // that comes at once waits in it for awaitResponse.
        pendingResponses[data[0]] = LinkedBlockingQueue()
        // As in writeOtaData, a missing write callback raises TimeoutCancellationException after 5
        // s instead of returning false.
        val success = withTimeout(5_000L) {
            with(WriteCommandLambda(this@OtaTransferManager, writeChar, data, gatt)) { invoke() }
        }
        if (!success) {
            AilyLog.w(TAG, "writeCommand: onCharacteristicWrite status != GATT_SUCCESS")
        }
        return success
    }

    /**
     * Callers must run writeCommand first, because getOrPut reuses the queue that the write put in
     * place. If the wait fails with TimeoutException, an empty array is returned, and callers
     * reject it through their size checks.
     */
    private suspend fun awaitResponse(
        commandCode: Byte,
        timeoutMs: Long,
        matcher: (ByteArray) -> Boolean
    ): ByteArray = try {
        // The wait itself runs on a plain thread started for each call, so the coroutine stays
        // suspended and does not block its dispatcher.
        suspendCancellableCoroutine { cont ->
            // Only one waiter per command code is kept. The queue is the one the command's write
            // put in place, so a reply that came first is already in it.
            val queue = pendingResponses.getOrPut(commandCode) { LinkedBlockingQueue() }
            val codeStr = String.format("0x%02X", commandCode)
            AilyLog.i(TAG, "awaitResponse: 开始等待 commandCode=$codeStr, timeout=${timeoutMs}ms")
            // The handler is registered before the thread starts, so a cancellation at any point
            // can reach it.
            cont.invokeOnCancellation(ResponseCancelHandler(this, commandCode, codeStr))
            // 后台线程等待响应：非匹配的帧被丢弃，期限不变
            Thread(ResponseWaiter(timeoutMs, queue, codeStr, matcher, this, commandCode, cont)).start()
        }
    } catch (e: TimeoutException) {
        // 超时返回空数组，由调用方按长度判定失败
        ByteArray(0)
    }

    /**
     * Reads in 8192-byte blocks, so the whole file is never held in memory at once. The result is
     * the 16-byte digest that sendPrepare sends after the opcode.
     */
    internal fun computeMd5(file: File): ByteArray {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }
}
