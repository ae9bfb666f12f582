package com.daltabex.wifitransfer.exception

/**
 * Connection-related exceptions.
 */
sealed class ConnectionException(
    message: String,
    cause: Throwable? = null
) : WifiTransferException(message, cause) {
    
    /**
     * WiFi is disabled on the device.
     */
    class WifiDisabledException : ConnectionException("WiFi is disabled")
    
    /**
     * Failed to connect to WiFi network.
     */
    class WifiConnectionFailedException(
        val ssid: String,
        cause: Throwable? = null
    ) : ConnectionException("Failed to connect to WiFi: $ssid", cause)
    
    /**
     * WiFi connection timed out.
     */
    class WifiConnectionTimeoutException(
        val ssid: String
    ) : ConnectionException("WiFi connection timeout: $ssid")
    
    /**
     * Failed to bind process to network.
     */
    class NetworkBindingFailedException(
        cause: Throwable? = null
    ) : ConnectionException("Failed to bind process to network", cause)
    
    /**
     * Could not connect to socket port.
     */
    class SocketConnectionFailedException(
        val port: Int,
        cause: Throwable? = null
    ) : ConnectionException("Failed to connect to socket port: $port", cause)
    
    /**
     * Socket connection timed out.
     */
    class SocketConnectionTimeoutException(
        val port: Int
    ) : ConnectionException("Socket connection timeout: $port")
}
