/*
 * Unit-tests ReminderScheduler with a Recorder as notifier and a fixed clock, so every decision
 * shows up as shown keys, cancelled ids and alarm times. The scheduler runs over a real
 * EncryptedReminderStore backed by AndroidKeyStoreStandIn. The tests cover which lease and
 * revision may replace, which due items are shown or dropped, and the retry alarm for a due item
 * that could not be shown.
 */
package app.reminder

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {
  /**
   * show returns enabled and records the key only when it is true, so setting enabled to false
   * makes every show fail.
   */
  private class Recorder : ReminderNotifier {
    var enabled = true
    val shown = mutableListOf<String>()
    val cancelled = mutableListOf<Int>()
    /**
     * Maps id to trigger time; scheduling an id again overwrites its time, and cancelAlarm removes
     * the entry.
     */
    val alarms = mutableMapOf<Int, Long>()
    override fun show(item: PrivateReminderItem, channelName: String, channelDesc: String) =
      enabled.also { if (it) shown += item.key }
    override fun cancelNotification(id: Int) { cancelled += id }
    override fun scheduleAlarm(id: Int, atMillis: Long) { alarms[id] = atMillis }
    override fun cancelAlarm(id: Int) { alarms.remove(id) }
  }

  /**
   * A fixed epoch-millisecond value that the scheduler uses as its clock.
   */
  private val now = 1_800_000_000_000L
  private val minute = 60_000L
  private val system = Recorder()
  private lateinit var scheduler: ReminderScheduler

  @Before
  fun setUp() {
    AndroidKeyStoreStandIn.install()
    scheduler = ReminderScheduler(EncryptedReminderStore(RuntimeEnvironment.getApplication()), system) { now }
  }

  /**
   * Only key, fireAt, dueAt, meeting and localAt vary; every other field is fixed.
   */
  private fun item(key: String, fireAt: Long, dueAt: Long = fireAt, meeting: Boolean = false, localAt: String? = null) =
    PrivateReminderItem(key, "t", "b", fireAt, dueAt, 0, false, null, meeting, localAt, false)

  private fun replace(lease: Long, revision: Long, vararg items: PrivateReminderItem) =
    scheduler.replaceReminders(lease, revision, items.toList(), "n", "d")

  @Test
  fun onlyTheCurrentLeaseWithARisingRevisionMayReplace() {
    val lease = scheduler.registerOwner("a")
    assertTrue(replace(lease, 3, item("x", now + minute)))
    // Repeating revision 3 is refused, so revisions must rise strictly.
    assertFalse(replace(lease, 3, item("x", now + minute)))
    // lease + 1 was never issued, so it fails even with a higher revision.
    assertFalse(replace(lease + 1, 4, item("x", now + minute)))

    // Another owner takes a new lease; the old items are dropped and their ids cancelled.
    val next = scheduler.registerOwner("b")
    assertTrue(next > lease)
    assertFalse(replace(lease, 4, item("x", now + minute)))
    // The single id cancelled is the one given to x under the old lease.
    assertEquals(listOf(1), system.cancelled)
    // The new lease takes revision 0, even with no items.
    assertTrue(replace(next, 0))
  }

  @Test
  fun dueItemsShowWhileInTimeAndExpiredOnesAreDroppedUnshown() {
    val lease = scheduler.registerOwner("a")
    // A local date-time string in the system zone, one minute before now.
    val localMinuteAgo = LocalDateTime.ofInstant(Instant.ofEpochMilli(now - minute), ZoneId.systemDefault()).toString()
    replace(
      lease, 0,
      item("inGrace", now - minute, dueAt = now - 10 * minute),
      item("tooLate", now - minute, dueAt = now - 20 * minute),
      item("meetingStarted", now - minute, dueAt = now - 1, meeting = true),
      // The local date-time, not fireAt, says when it is due.
      item("local", now + 60 * minute, localAt = localMinuteAgo),
      item("later", now + 5 * minute),
    )

    // inGrace, 10 minutes past dueAt, still shows; tooLate, 20 minutes past, is dropped. The
    // meeting is dropped once dueAt is 1 ms gone. local shows because localAt was a minute ago,
    // though fireAt is an hour ahead.
    assertEquals(listOf("inGrace", "local"), system.shown)
    // pendingKeys lists the shown items only, not later.
    assertEquals(listOf("inGrace", "local"), scheduler.pendingKeys(lease))
    // Only later gets an alarm, at its fireAt; shown and dropped items get none.
    assertEquals(listOf(now + 5 * minute), system.alarms.values.toList())
  }

  @Test
  fun anOverdueItemNotShownIsRetriedInFifteenMinutes() {
    // Every show call now returns false.
    system.enabled = false
    val lease = scheduler.registerOwner("a")
    // fireAt is 1 ms gone and dueAt a minute ahead, so the item is due and still in time.
    replace(lease, 0, item("due", now - 1, dueAt = now + minute))

    assertEquals(emptyList<String>(), scheduler.pendingKeys(lease))
    // The item is not pending, and its retry alarm is at now plus 15 minutes, not at dueAt.
    assertEquals(listOf(now + 15 * minute), system.alarms.values.toList())
  }
}
