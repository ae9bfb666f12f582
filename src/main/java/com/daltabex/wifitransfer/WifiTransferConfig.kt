package com.daltabex.wifitransfer

/**
 * Configuration for WiFi transfer operations.
 *
 * This value object encapsulates all configurable aspects of the WiFi transfer module,
 * including network settings, timeouts, and reconnection behavior.
 *
 */
data class WifiTransferConfig(
    // Network Configuration
    val socketHost: String = "192.168.43.1",
    val fileDataPort: Int = 3005,
    val commandPort: Int = 3006,

    // Timeout Configuration
    val connectionTimeoutMs: Int = 6000,
    val socketReadBufferSize: Int = 16384,  // 16KB buffer

    // Reconnection Configuration
    val reconnectionConfig: ReconnectionConfig = ReconnectionConfig(),

    // Logging
    val enableLogging: Boolean = true
) {
    companion object {
        /**
         * Returns default configuration.
         */
        fun default() = WifiTransferConfig()
    }

    /**
     * Port 0 is outside 1..65535 and is rejected, as is any port above 65535.
     */
    init {
        require(fileDataPort in 1..65535) { "Invalid file data port: $fileDataPort" }
        require(commandPort in 1..65535) { "Invalid command port: $commandPort" }
        // Two valid but equal ports are still rejected.
        require(fileDataPort != commandPort) { "Ports must be different" }
        require(connectionTimeoutMs > 0) { "Timeout must be positive" }
        // A zero timeout or zero buffer size fails, not just a negative one.
        require(socketReadBufferSize > 0) { "Buffer size must be positive" }
    }
}
