/*
 * Checks the failure for value 42 in each mode: STRICT throws, LOG writes one "tag: message value"
 * line, and QUIET does neither, while orThrow gives null in both LOG and QUIET.
 */
package verify

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class VerificationFailureTest {
  private val logged = mutableListOf<String>()
  private val logger = VerificationLogger { tag, message -> logged += "$tag: $message" }

  private fun failure(mode: VerificationMode) =
    VerificationFailure(42, "Window", "width must be even", logger, mode).verify("ignored") { false }

  @Test
  fun aFailedCheckThrowsLogsOrStaysQuietByMode() {
    val error = assertThrows(VerificationError::class.java) { failure(VerificationMode.STRICT).orThrow() }
    assertEquals("width must be even value: 42", error.message)

    assertNull(failure(VerificationMode.LOG).orThrow())
    assertEquals(listOf("Window: width must be even value: 42"), logged)

    assertNull(failure(VerificationMode.QUIET).orThrow())
    // Still one entry: the QUIET failure logged nothing after the LOG one.
    assertEquals(1, logged.size)
  }
}
