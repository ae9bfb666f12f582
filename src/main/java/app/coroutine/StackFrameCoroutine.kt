package app.coroutine

import Q5.B_2
import Q5.a_2
import V5.i_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * StackFrameCoroutine - resumes a wrapped continuation on completion
 *
 * This class extends a_2 and implements CoroutineStackFrame,
 * exposing the wrapped continuation as its caller frame.
 *
 * @param parentContext The parent coroutine context
 * @param uCont The continuation to resume
 */
open class StackFrameCoroutine<in T>(
    parentContext: CoroutineContext,
    @JvmField val uCont: Continuation<T>
) : a_2(parentContext, true, true), CoroutineStackFrame {

    /**
     * Resume to the original Continuation using its dispatcher
     */
    override fun L(value: Any?) {
        // Both resume paths map the value through B_2.a against uCont; only this one goes through
        // the interceptor, so uCont resumes on its own dispatcher.
        val mappedResult = B_2.a(value, uCont)
        i_2.b(uCont.intercepted(), mappedResult)
    }

    /**
     * Resume to the original Continuation without dispatcher
     */
    override fun R0(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        uCont.resumeWith(B_2.a(value, uCont) as Result<T>)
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

    final override fun o0(): Boolean = true
}
