package com.daltabex.wifitransfer.exception

import com.daltabex.wifitransfer.model.WifiCommand

/**
 * File transfer-related exceptions.
 */
sealed class TransferException(
    message: String,
    cause: Throwable? = null
) : WifiTransferException(message, cause) {
    
    /**
     * Socket was closed during transfer.
     */
    class SocketClosedException(
        val port: Int
    ) : TransferException("Socket closed during transfer: $port")
    
    /**
     * Transfer was cancelled.
     */
    class TransferCancelledException : TransferException("Transfer was cancelled")
    
    /**
     * Invalid file name.
     */
    class InvalidFileNameException(
        val fileName: String
    ) : TransferException("Invalid file name: $fileName")
    
    /**
     * Error receiving data.
     */
    class DataReceiveException(
        cause: Throwable
    ) : TransferException("Error receiving data", cause)
    
    /**
     * Failed to send command to device.
     */
    class CommandSendException(
        val command: WifiCommand,
        cause: Throwable
    ) : TransferException("Failed to send command: ${command.commandCode.toInt()}", cause)
    
    /**
     * Device reported transfer failure.
     */
    class DeviceTransferFailedException(
        val responseHex: String
    ) : TransferException("Device reported transfer failure: $responseHex")
    
    /**
     * Transfer not initialized (must connect first).
     */
    class TransferNotInitializedException : TransferException("Transfer not initialized. Connect sockets first.")
}
