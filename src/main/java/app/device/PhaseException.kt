package app.device

/**
 * 带阶段（phase）与原因（reason）的失败异常。
 */
class PhaseException(
    val phase: String,
    val reason: String,
    cause: Throwable? = null
) : IllegalStateException(reason, cause)
