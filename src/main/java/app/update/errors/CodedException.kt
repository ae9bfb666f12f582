package app.update.errors

/**
 * Exceptions that carry a fixed string code besides their message.
 */
sealed class CodedException(val code: String, message: String) : Exception(message)
