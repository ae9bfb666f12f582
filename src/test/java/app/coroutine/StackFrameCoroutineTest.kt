/*
 * Checks that a StackFrameCoroutine started inside suspendCoroutine, with the suspended caller's
 * continuation as its completion, resumes that caller with the block's value or with its
 * exception.
 */
package app.coroutine

import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StackFrameCoroutineTest {
  /**
   * The caller's continuation supplies both the context and the completion, so whatever the block
   * ends with resumes the caller directly.
   */
  private suspend fun <T> inScope(block: suspend () -> T): T = suspendCoroutine { uCont ->
    val coroutine = StackFrameCoroutine(uCont.context, uCont)
    coroutine.start(CoroutineStart.DEFAULT, coroutine) { block() }
  }

  @Test
  fun resumesItsContinuationWithTheValueOrTheFailure() = runBlocking {
    assertEquals(42, inScope { delay(5); 42 })

    // A failure goes back to the caller as an exception and leaves the parent running.
    val failure = runCatching { inScope<Int> { delay(5); throw IllegalStateException("boom") } }
    assertEquals("boom", failure.exceptionOrNull()?.message)
    assertTrue(coroutineContext[kotlinx.coroutines.Job]!!.isActive)
  }
}
