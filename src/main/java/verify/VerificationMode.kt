package verify

/** What a failed check does: throw, log, or nothing. */
enum class VerificationMode {
    STRICT,
    LOG,
    QUIET,
}
