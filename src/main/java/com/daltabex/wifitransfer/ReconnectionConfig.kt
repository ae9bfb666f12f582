package com.daltabex.wifitransfer

/**
 * Configuration for WiFi reconnection strategy.
 *
 * @property enabled Whether automatic reconnection is enabled
 * @property maxRetries Maximum number of reconnection attempts
 * @property initialDelayMs Initial delay before first reconnection attempt in milliseconds
 * @property maxDelayMs Maximum delay between reconnection attempts in milliseconds
 * @property backoffMultiplier Multiplier for the backoff between reconnection attempts
 */
data class ReconnectionConfig(
    val enabled: Boolean = true,
    val maxRetries: Int = 3,
    val initialDelayMs: Long = 2000L,
    val maxDelayMs: Long = 10000L,
    val backoffMultiplier: Float = 2.0f
) {
    /**
     * Violations throw IllegalArgumentException at construction, and copy() checks them again.
     */
    init {
        require(maxRetries >= 0) { "Max retries cannot be negative" }
        require(initialDelayMs > 0) { "Initial delay must be positive" }
        // Equal values are allowed, giving a constant delay.
        require(maxDelayMs >= initialDelayMs) { "Max delay must be >= initial delay" }
        // At 1.0 or above, multiplying a delay never lowers it.
        require(backoffMultiplier >= 1.0f) { "Backoff multiplier must be >= 1.0" }
    }
}
