/*
 * Checks Version.parse and ordering: 1.2 and blank input give null, toString keeps the suffix, and
 * 1.10.0-beta equals 1.10.0 and ranks above 1.9.99.
 */
package verify

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {
  @Test
  fun parsesAndOrdersByMajorMinorPatch() {
    val beta = Version.parse("1.10.0-beta")!!
    assertEquals("1.10.0-beta", beta.toString())
    assertNull(Version.parse("1.2"))
    assertNull(Version.parse(" "))

    assertTrue(beta > Version.parse("1.9.99")!!)
    assertTrue(Version.parse("2.0.0")!! > beta)
    assertEquals(Version.parse("1.10.0"), beta)
  }
}
