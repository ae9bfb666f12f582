/*
 * Failed verification result whose outcome depends on the mode: strict throws the prebuilt error,
 * log writes the message under the tag and returns null, and quiet returns null. Further verify
 * calls return this same failure.
 */
package verify

internal class VerificationFailure internal constructor(
    private val value: Any,
    private val tag: String,
    private val message: String,
    private val logger: VerificationLogger,
    private val verificationMode: VerificationMode,
) : VerificationResult() {
    private val error = VerificationError(createMessage(value, message)).apply {
        // Drops the two innermost frames recorded when this object was built.
        stackTrace = stackTrace.drop(2).toTypedArray()
    }

    override fun verify(message: String, condition: (Any) -> Boolean): VerificationResult {
        return this // no-op
    }

    override fun orThrow(): Any? {
        return when (verificationMode) {
            VerificationMode.STRICT -> throw error
            VerificationMode.LOG -> { logger.log(tag, createMessage(value, message)); null }
            VerificationMode.QUIET -> null
        }
    }
}
