/*
 * Carries a transfer failure, with the code as the exception message plus retry and reconnect
 * hints and byte progress.
 */
package app.device

class AilyTransferException(
  val code: String,
  val requiresReconnect: Boolean,
  val retryable: Boolean,
  val reason: String,
  val receivedBytes: Long,
  val expectedBytes: Long,
  val idleMs: Long,
  cause: Throwable,
) : IllegalStateException(code, cause) {
  /**
   * Holds every property except code; code reaches callers separately as the message.
   */
  fun toMap(): Map<String, Any> = mapOf(
    "requiresReconnect" to requiresReconnect,
    "retryable" to retryable,
    "reason" to reason,
    "receivedBytes" to receivedBytes,
    "expectedBytes" to expectedBytes,
    "idleMs" to idleMs,
  )
}
