/*
 * Serves firmware-update method calls from Dart and streams progress, state changes and transport
 * logs back on three event channels. Each device address maps to one UpdateManager.
 * initializeUpdateManager creates it, and most later calls look it up. Arguments are either a
 * Bluetooth address string or protobuf bytes decoded with a Wire adapter. Upgrade callbacks become
 * encoded messages that are posted to the event sinks on the main thread.
 */
package app.update

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.dfu.DfuLogger
import app.update.errors.CodedException
import app.update.errors.LogStreamHandler
import app.update.errors.UpdateManagerDoesNotExistException
import app.update.errors.UpdateManagerExistsException
import app.update.errors.WrongArgumentsException
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import flutter.mcu.proto.ProtoConfiguration
import flutter.mcu.proto.ProtoError
import flutter.mcu.proto.ProtoImageSlot
import flutter.mcu.proto.ProtoListImagesResponse
import flutter.mcu.proto.ProtoProgressUpdate
import flutter.mcu.proto.ProtoProgressUpdateStreamArg
import flutter.mcu.proto.ProtoReadLogCallArguments
import flutter.mcu.proto.ProtoUpdateCallArgument
import flutter.mcu.proto.ProtoUpdateStateChanges
import flutter.mcu.proto.ProtoUpdateStateChanges.FirmwareUpgradeState
import flutter.mcu.proto.ProtoUpdateStateChangesStreamArg
import flutter.mcu.proto.ProtoUpdateWithImageCallArguments
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import io.runtime.mcumgr.McuMgrException
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager
import io.runtime.mcumgr.managers.ImageManager
import java.io.IOException
import okio.ByteString.Companion.toByteString

/**
 * The firmware-update channel for mcumgr (SMP) devices. Dart creates one update manager per device
 * address; each has its own logging transport (DfuLogger) and firmware upgrade manager. Calls take
 * the flutter_mcu messages as bytes, or a device address, and answer messages as bytes; upgrade
 * progress, state changes and transport logs stream on the three event channels, each event
 * carrying its device's address.
 */
object AppUpdatePlugin {
    private const val METHOD_CHANNEL = "mcumgr_flutter/method_channel"
    private const val PROGRESS_CHANNEL = "mcumgr_flutter/update_progress_event_channel"
    private const val STATE_CHANNEL = "mcumgr_flutter/update_state_event_channel"
    private const val LOG_CHANNEL = "mcumgr_flutter/log_event_channel"

    /**
     * logStream is also handed to each DfuLogger in create, so transport logs go out through this
     * same sink.
     */
    private val progressStream = LogStreamHandler()
    private val stateStream = LogStreamHandler()
    private val logStream = LogStreamHandler()
    /**
     * The map is keyed by device address. Every access synchronizes on the map itself, because
     * method calls run on a background task queue.
     */
    private val managers = HashMap<String, UpdateManager>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(activity: Activity, messenger: BinaryMessenger) {
        val context = activity.applicationContext
        // Reading images and logs waits for the device, so calls run off the main thread.
        MethodChannel(messenger, METHOD_CHANNEL, StandardMethodCodec.INSTANCE, messenger.makeBackgroundTaskQueue())
            .setMethodCallHandler { call, result -> handleCall(context, call, result) }
        EventChannel(messenger, PROGRESS_CHANNEL).setStreamHandler(progressStream)
        EventChannel(messenger, STATE_CHANNEL).setStreamHandler(stateStream)
        EventChannel(messenger, LOG_CHANNEL).setStreamHandler(logStream)
    }

    fun unregister(messenger: BinaryMessenger) {
        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler(null)
        for (channel in listOf(PROGRESS_CHANNEL, STATE_CHANNEL, LOG_CHANNEL)) {
            EventChannel(messenger, channel).setStreamHandler(null)
        }
        // Each manager cancels its upgrade and releases its transport, and then the map is
        // emptied.
        synchronized(managers) {
            managers.values.forEach { it.release() }
            managers.clear()
        }
    }

    /**
     * Each branch either yields the value for result.success or throws. A CodedException becomes
     * an error with its own code, and a McuMgrException uses a fixed code; other exceptions
     * propagate. An unknown method returns notImplemented and skips success.
     */
    fun handleCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        try {
            val reply: Any? = when (call.method) {
                "initializeUpdateManager" -> create(context, address(call.arguments)).let { null }
                "updateSingleImage" -> {
                    val args = decode(ProtoUpdateCallArgument.ADAPTER, call.arguments)
                    // The single image is sent as image 0 in slot 1; its hash may be null.
                    val image = FirmwareUpgradeManager.Image(
                        0, 1, args.hash?.toByteArray(), args.firmware_data.toByteArray(),
                    )
                    manager(args.device_uuid).start(listOf(image), args.configuration)
                    null
                }
                "update" -> {
                    val args = decode(ProtoUpdateWithImageCallArguments.ADAPTER, call.arguments)
                    val images = args.images.map {
                        // A missing slot defaults to 1, as in updateSingleImage.
                        FirmwareUpgradeManager.Image(it.image, it.slot ?: 1, it.hash?.toByteArray(), it.data_.toByteArray())
                    }
                    manager(args.deviceUuid).start(images, args.configuration)
                    null
                }
                "pause" -> manager(address(call.arguments)).upgrade.pause().let { null }
                "resume" -> manager(address(call.arguments)).upgrade.resume().let { null }
                "cancel" -> manager(address(call.arguments)).upgrade.cancel().let { null }
                "isPaused" -> manager(address(call.arguments)).upgrade.isPaused
                "isInProgress" -> manager(address(call.arguments)).upgrade.isInProgress
                "kill" -> address(call.arguments).let { synchronized(managers) { managers.remove(it) } }?.release().let { null }
                "readImageList" -> manager(address(call.arguments)).listImages().encode()
                "readLogs" -> {
                    val args = decode(ProtoReadLogCallArguments.ADAPTER, call.arguments)
                    manager(args.uuid).transport.exportReport(args.isClearLogs).encode()
                }
                "clearLogs" -> manager(address(call.arguments)).transport.clearLogs().let { null }
                else -> return result.notImplemented()
            }
            result.success(reply)
        } catch (e: CodedException) {
            result.error(e.code, e.message, null)
        } catch (e: McuMgrException) {
            result.error("McuMgrException", e.message, null)
        }
    }

    /**
     * Only a string that BluetoothAdapter accepts as an address passes, meaning upper-case hex
     * pairs joined by colons. A lower-case or non-string argument throws WrongArgumentsException.
     */
    private fun address(arguments: Any?): String =
        (arguments as? String)?.takeIf { BluetoothAdapter.checkBluetoothAddress(it) }
            ?: throw WrongArgumentsException("Expected a device address, got $arguments")

    private fun <M> decode(adapter: ProtoAdapter<M>, arguments: Any?): M {
        // A non-byte-array argument, or bytes the adapter cannot parse, becomes
        // WrongArgumentsException, so Dart gets a coded error.
        val bytes = arguments as? ByteArray ?: throw WrongArgumentsException("Expected ${adapter.type?.simpleName} bytes")
        return try {
            adapter.decode(bytes)
        } catch (e: IOException) {
            throw WrongArgumentsException("Malformed ${adapter.type?.simpleName}: ${e.message}")
        }
    }

    /**
     * The existence check and the insert share one lock, so two concurrent initialize calls for
     * one address cannot both succeed.
     */
    private fun create(context: Context, address: String) = synchronized(managers) {
        if (address in managers) throw UpdateManagerExistsException("An update manager for $address exists already")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        managers[address] = UpdateManager(address, DfuLogger(context, adapter.getRemoteDevice(address), logStream))
    }

    private fun manager(address: String): UpdateManager = synchronized(managers) {
        // Using an address before initializeUpdateManager fails here with
        // UpdateManagerDoesNotExistException.
        managers[address] ?: throw UpdateManagerDoesNotExistException("No update manager for $address")
    }

    /** Encodes on the caller's thread and sends on the main thread, as event sinks need. */
    private fun send(stream: LogStreamHandler, message: Message<*, *>) {
        val bytes = message.encode()
        // The sink is read when the post runs, so an event is dropped if no listener is attached
        // by then.
        mainHandler.post { stream.sink()?.success(bytes) }
    }

    /**
     * The mapping goes by enum name, so each state needs a FirmwareUpgradeState constant with the
     * same name, or valueOf throws.
     */
    private fun FirmwareUpgradeManager.State.toProto() = FirmwareUpgradeState.valueOf(name)

    /**
     * Each manager owns one device's transport and upgrade manager, and it is its own upgrade
     * callback, so every event it sends carries its uuid.
     */
    private class UpdateManager(val uuid: String, val transport: DfuLogger) : FirmwareUpgradeCallback {
        val upgrade = FirmwareUpgradeManager(transport, this)

        fun start(images: List<FirmwareUpgradeManager.Image>, configuration: ProtoConfiguration?) {
            // Without a configuration, the message's default values are used for every setting.
            val config = configuration ?: ProtoConfiguration()
            // The mode is mapped by enum name, and byteAlignment is treated as an exponent, so a
            // value of 2 gives a memory alignment of 1 shl 2 = 4 bytes.
            upgrade.start(
                images,
                FirmwareUpgradeManager.Settings(
                    estimatedSwapTime = config.estimatedSwapTimeMs,
                    eraseAppSettings = config.eraseAppSettings,
                    windowCapacity = config.pipelineDepth.toInt(),
                    memoryAlignment = 1 shl config.byteAlignment.value,
                    reassemblyBufferSize = config.reassemblyBufferSize.toInt(),
                    mode = FirmwareUpgradeManager.Mode.valueOf(config.firmwareUpgradeMode.name),
                ),
            )
        }

        fun listImages(): ProtoListImagesResponse {
            // Each slot the device reports becomes one ProtoImageSlot, with image and slot widened
            // to Long.
            val slots = ImageManager(transport).list().map {
                ProtoImageSlot(
                    it.image.toLong(), it.slot.toLong(), it.version, it.hash.toByteString(),
                    it.bootable, it.pending, it.confirmed, it.active, it.permanent,
                )
            }
            // The second field is true only when at least one slot was returned.
            return ProtoListImagesResponse(uuid, slots.isNotEmpty(), slots)
        }

        override fun onStateChanged(prevState: FirmwareUpgradeManager.State, newState: FirmwareUpgradeManager.State) {
            // Each state change is written to the transport's log before it is streamed.
            transport.addLog("Upgrade state $prevState -> $newState")
            val change = ProtoUpdateStateChanges(prevState.toProto(), newState.toProto())
            send(stateStream, ProtoUpdateStateChangesStreamArg(uuid, updateStateChanges = change))
        }

        override fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long) {
            // The sizes are widened to Long, and the timestamp is sent as a double.
            val progress = ProtoProgressUpdate(bytesSent.toLong(), imageSize.toLong(), timestamp.toDouble())
            send(progressStream, ProtoProgressUpdateStreamArg(uuid, progressUpdate = progress))
        }

        override fun onUpgradeCompleted() {
            transport.addLog("Upgrade completed")
            finish(ProtoUpdateStateChangesStreamArg(uuid, done = true), null)
        }

        override fun onUpgradeFailed(state: FirmwareUpgradeManager.State, error: McuMgrException) {
            transport.addLog("Upgrade failed in $state: ${error.message}")
            // A null exception message becomes an empty string.
            val protoError = ProtoError(error.message.orEmpty())
            finish(ProtoUpdateStateChangesStreamArg(uuid, done = true, error = protoError), protoError)
        }

        override fun onUpgradeCanceled(state: FirmwareUpgradeManager.State) {
            transport.addLog("Upgrade canceled in $state")
            // A cancel is reported as a move from the state it stopped in to NONE, with canceled
            // set.
            val change = ProtoUpdateStateChanges(state.toProto(), FirmwareUpgradeState.NONE, canceled = true)
            finish(ProtoUpdateStateChangesStreamArg(uuid, done = true, updateStateChanges = change), null)
        }

        /** The state stream tells how the upgrade ended; the progress stream ends with it. */
        private fun finish(stateArg: ProtoUpdateStateChangesStreamArg, error: ProtoError?) {
            // The state event is posted before the final progress event, and both go through the
            // same main handler.
            send(stateStream, stateArg)
            send(progressStream, ProtoProgressUpdateStreamArg(uuid, isDone = true, error = error))
        }

        fun release() {
            // This is called by kill and unregister after the manager has left the map.
            upgrade.cancel()
            transport.release()
        }
    }
}
