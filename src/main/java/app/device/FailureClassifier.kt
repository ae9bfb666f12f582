package app.device

interface FailureClassifier {
    /** Maps a failure to the error code reported to callers, or null when it carries none. */
    fun failureCode(failure: Throwable): String? = when (failure) {
        is BleProtocolException -> failure.code
        is SecurityException -> "permission_denied"
        is IllegalStateException -> failure.message?.takeIf {
            // Only this exact message is passed through. Any other IllegalStateException,
            // including one with a null message, maps to null.
            it == "device_binding_rejected"
        }
        else -> null
    }
}
