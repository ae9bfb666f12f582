package com.daltabex.wifitransfer.exception

/**
 * Permission-related exceptions.
 */
sealed class PermissionException(
    message: String,
    val missingPermissions: List<String>,
    cause: Throwable? = null
) : WifiTransferException(message, cause) {
    
    /**
     * Required permissions not granted.
     */
    class PermissionsNotGrantedException(
        missing: List<String>
    ) : PermissionException(
        "Required permissions not granted: ${missing.joinToString()}",
        missing
    )
    
    /**
     * Permission request failed.
     */
    class PermissionRequestFailedException(
        permission: String,
        cause: Throwable? = null
    ) : PermissionException(
        "Failed to request permission: $permission",
        listOf(permission),
        cause
    )
}
