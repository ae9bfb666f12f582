package verify

/** Thrown for a failed check in [VerificationMode.STRICT]. */
internal class VerificationError(message: String) : IllegalStateException(message)
