/*
 * Tests how TlvList turns pair payloads and raw bytes into entries, refuses a record that runs
 * past the end, and removes entries by type. In each payload, a record is a type byte, a length
 * byte, then that many value bytes, as the checks on entry 0 trace.
 */
package app.tlv

import android.util.Pair
import errors.ParseException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TlvListTest {
  private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

  @Test
  fun parsesEntriesRefusesAMalformedOneAndRemovesByType() {
    // The empty second pair still becomes an entry of type 7, and the addBytes entry is typed 0.
    val list = TlvList().addPairs(listOf(Pair(7, bytes(1, 2, 0xAA, 0xBB, 2, 0)), Pair(7, bytes())))
      .addBytes(bytes(3, 1, 0x10))

    val first = list.entries[0] as TlvEntry
    // Tracing 1, 2, AA, BB, 2, 0 gives record 1 with two bytes, then record 2 with none.
    assertEquals(listOf(1, 2), first.payload.records.map { it.first })
    assertArrayEquals(bytes(0xAA, 0xBB), first.payload.records[0].second)
    assertEquals(0, first.payload.records[1].second.size)

    // A record whose length runs past the end is refused; the entries before it stay.
    assertThrows(ParseException::class.java) { list.addPairs(listOf(Pair(9, bytes(4, 0)), Pair(9, bytes(1, 5, 0)))) }
    // The first type-9 pair (4, 0) stays. The second fails because its length 5 leaves only one
    // byte.
    assertEquals(listOf(7, 7, 0, 9), list.entries.map { (it as TlvEntry).type })

    // removeType's result keeps the type-0 entry and the type-9 entry, in order.
    assertEquals(listOf(0, 9), list.removeType(7).entries.map { (it as TlvEntry).type })
  }
}
