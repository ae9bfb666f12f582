/*
 * Checks that MutableExtras reads and writes values under typed keys, that the copy constructor
 * gives an independent instance, and that equality compares contents, including against one built
 * from a map.
 */
package app.state2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MutableExtrasTest {
  private object Name : ExtrasMap.Key<String>
  private object Count : ExtrasMap.Key<Int>

  @Test
  fun extrasAreReadWrittenAndCopied() {
    val first = MutableExtras().apply { set(Name, "a") }
    val copy = MutableExtras(first)
    copy[Count] = 3
    first[Name] = "b"

    assertEquals("b", first[Name])
    /**
     * A key that was never set reads as null.
     */
    assertNull(first[Count])
    assertEquals("a", copy[Name])
    assertEquals(3, copy[Count])
    /**
     * The copy kept "a" although first was later changed to "b".
     */
    assertEquals(copy, MutableExtras(mapOf(Name to "a", Count to 3)))
  }
}
