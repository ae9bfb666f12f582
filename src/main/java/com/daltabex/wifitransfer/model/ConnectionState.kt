package com.daltabex.wifitransfer.model

import com.daltabex.wifitransfer.exception.WifiTransferException

/**
 * Connection state for WiFi transfer operations.
 * Uses sealed class for type-safe state management.
 */
sealed class ConnectionState {
    
    /**
     * Initial state, no connection activity.
     */
    object Idle : ConnectionState()
    
    /**
     * Checking required permissions.
     */
    object CheckingPermissions : ConnectionState()
    
    /**
     * Connecting to WiFi network.
     */
    object ConnectingWifi : ConnectionState()
    
    /**
     * WiFi connected, not yet connected to sockets.
     */
    data class WifiConnected(
        val ssid: String
    ) : ConnectionState()
    
    /**
     * Connecting to device sockets.
     */
    object ConnectingSockets : ConnectionState()
    
    /**
     * Sockets connected.
     */
    data class SocketsConnected(
        val fileSocketConnected: Boolean,
        val commandSocketConnected: Boolean
    ) : ConnectionState()
    
    /**
     * Fully connected and ready for file transfers.
     */
    data class FullyConnected(
        val ssid: String
    ) : ConnectionState()
    
    /**
     * Disconnected from device or network.
     */
    data class Disconnected(
        val reason: String?
    ) : ConnectionState()
    
    /**
     * Error occurred during connection process.
     */
    data class Error(
        val exception: WifiTransferException
    ) : ConnectionState()
    
    /**
     * True if ready to transfer files.
     */
    fun canTransfer(): Boolean = this is FullyConnected
    
    /**
     * True if fully connected.
     */
    val isConnected: Boolean
        get() = this is FullyConnected
}
