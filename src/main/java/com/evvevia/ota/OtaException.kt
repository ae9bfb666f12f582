/*
 * Sealed, so a `when` over OtaException can cover all three subclasses exhaustively; each subclass
 * records the chip target that failed and optionally the underlying cause, which is passed to
 * Exception.
 */
package com.evvevia.ota

sealed class OtaException(message: String, cause: Throwable? = null) : Exception(message, cause) {
  class PrepareFailed(
    message: String,
    val target: OtaChipTarget,
    cause: Throwable? = null
  ) : OtaException(message, cause)

  class TriggerFailed(
    message: String,
    val target: OtaChipTarget,
    cause: Throwable? = null
  ) : OtaException(message, cause)

  class VerifyFailed(
    message: String,
    val target: OtaChipTarget,
    cause: Throwable? = null
  ) : OtaException(message, cause)
}
