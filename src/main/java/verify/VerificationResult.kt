package verify

/** The outcome of checks on a value: further checks with [verify], then [orThrow] for the value. */
internal abstract class VerificationResult {
    abstract fun verify(message: String, condition: (Any) -> Boolean): VerificationResult

    /** The value if every check passed; otherwise what the mode says: throw, log and give null, or give null. */
    abstract fun orThrow(): Any?

    protected fun createMessage(value: Any, message: String): String = "$message value: $value"
}
