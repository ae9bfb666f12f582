package verify

/** Where failed checks go in [VerificationMode.LOG]. */
fun interface VerificationLogger {
    fun log(tag: String, message: String)
}
