/*
 * Renders a throwable and at most three nested causes as text blocks joined by newlines. Each
 * block holds the class name followed by up to 12 frames written as class.method:line.
 */
package app.device

/**
 * The sequence ends at the first null cause, so an error with no cause yields a single block.
 */
internal fun formatCauseChain(error: Throwable): String = generateSequence(error, ::unwrapCause).take(4).joinToString("\n") { formatCause(it) }

private fun unwrapCause(throwable: Throwable): Throwable? = throwable.cause

private fun formatCause(cause: Throwable): String {
    val frames = cause.stackTrace.take(12).joinToString("\n") { frame -> formatStackFrame(frame) }
    return "异常类型=${cause.javaClass.name}\n$frames"
}

private fun formatStackFrame(element: StackTraceElement): String {
    return "  ${element.className}.${element.methodName}:${element.lineNumber}"
}
