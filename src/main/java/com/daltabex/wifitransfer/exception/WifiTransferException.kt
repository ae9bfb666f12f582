package com.daltabex.wifitransfer.exception

/**
 * Base exception for WiFi Transfer operations.
 */
sealed class WifiTransferException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
