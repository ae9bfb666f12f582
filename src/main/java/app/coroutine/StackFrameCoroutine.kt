package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * StackFrameCoroutine - resumes a wrapped continuation on completion
 *
 * This class extends AbstractCoroutine and implements CoroutineStackFrame,
 * exposing the wrapped continuation as its caller frame.
 *
 * @param parentContext The parent coroutine context
 * @param uCont The continuation to resume
 */
@OptIn(InternalCoroutinesApi::class)
open class StackFrameCoroutine<in T>(
    parentContext: CoroutineContext,
    @JvmField val uCont: Continuation<T>
) : AbstractCoroutine<T>(parentContext, true, true), CoroutineStackFrame {

    /**
     * Resume to the original Continuation using its dispatcher
     */
    override fun afterCompletion(value: Any?) {
        // Both resume paths map the value through recoverResult; only this one goes through
        // the interceptor, so uCont resumes on its own dispatcher.
        val mappedResult = recoverResult(value)
        uCont.intercepted().resumeCancellableWith(mappedResult)
    }

    /**
     * Resume to the original Continuation without dispatcher
     */
    override fun afterResume(value: Any?) {
        uCont.resumeWith(recoverResult(value))
    }

    /**
     * Return the caller frame for stack walking
     */
    final override val callerFrame: CoroutineStackFrame?
        get() = uCont as? CoroutineStackFrame

    /**
     * This frame reports no element of its own; stack walking continues through callerFrame to
     * uCont.
     */
    final override fun getStackTraceElement(): StackTraceElement? = null

    final override val isScopedCoroutine: Boolean get() = true

    /** The final state as a result: the exception the coroutine ended with, else the value. */
    @Suppress("UNCHECKED_CAST")
    private fun recoverResult(state: Any?): Result<T> =
        getCompletionExceptionOrNull()?.let { Result.failure(it) } ?: Result.success(state as T)
}
