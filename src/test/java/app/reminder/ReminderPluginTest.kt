/*
 * Drives the private reminders channel through a Flutter engine against Robolectric's notification
 * and alarm shadows. Each test takes a lease with begin, then calls replace with items built by
 * item(): dueAt is a minute after fireAt and the token is JSON naming the key. The first test
 * checks that due items show at once and later ones get an alarm. It also checks that the file on
 * disk does not hold titles as plain text and that stale revisions or leases are refused. The
 * second test fires the alarm and taps the notification to check that MainActivity receives the
 * token.
 */
package app.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import cn.galbelia.app.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.DartSide
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ReminderPluginTest {
  private val context = RuntimeEnvironment.getApplication()
  private val engine = FlutterEngine(context)
  private val dart = DartSide(engine)
  private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
  private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
  /**
   * Captured once per test instance; item times are offsets from it while the real clock keeps
   * running.
   */
  private val now = System.currentTimeMillis()

  @Before
  fun setUp() {
    AndroidKeyStoreStandIn.install()
    ReminderPlugin.register(context, engine.dartExecutor.binaryMessenger)
  }

  /**
   * localAt is null, so fireAt alone decides when each item is due.
   */
  private fun item(key: String, title: String, fireAt: Long) = mapOf(
    "key" to key, "title" to title, "body" to "body of $key", "fireAt" to fireAt, "dueAt" to fireAt + 60_000,
    "token" to "{\"reminder\":\"$key\"}", "meeting" to false, "localAt" to null,
  )

  private fun call(method: String, vararg args: Pair<String, Any?>) =
    dart.invoke("galbelia/private_reminders", method, mapOf(*args))

  private fun replace(lease: Long, revision: Int, vararg items: Map<String, Any?>) = call(
    "replace", "lease" to lease, "revision" to revision, "items" to items.toList(),
    "channelName" to "Reminders", "channelDesc" to "Private reminders",
  )

  private fun shownTitles() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

  @Test
  fun replaceStoresEncryptedShowsDueAndSetsAlarmsForLater() {
    assertEquals(true, call("nativeQueue"))
    assertEquals(true, call("channelEnabled"))
    val lease = call("begin", "owner" to "dart") as Long

    // a is one second past and b ten minutes ahead, so only a shows and b sets the next alarm.
    assertEquals(true, replace(lease, 0, item("a", "Standup", now - 1_000), item("b", "Call Bob", now + 600_000)))

    assertEquals(listOf("Standup"), shownTitles())
    assertEquals(now + 600_000, alarms.nextScheduledAlarm!!.triggerAtTime)
    assertEquals(listOf("a"), call("shownKeys", "lease" to lease))
    // ISO-8859-1 maps every byte to one char, so any byte sequence can be searched as text.
    val stored = File(context.noBackupFilesDir, "private-reminders.enc").readBytes().toString(Charsets.ISO_8859_1)
    assertFalse(stored.contains("Standup") || stored.contains("Call Bob"))
    // A revision that does not rise, or a lease that is no longer current, is refused.
    assertEquals(false, replace(lease, 0, item("c", "Late", now)))
    val newer = call("begin", "owner" to "other") as Long
    // begin for another owner has made lease stale, so even the higher revision 1 is refused.
    assertEquals(false, replace(lease, 1, item("c", "Late", now)))
    // A stale lease gets an empty list rather than an error.
    assertEquals(emptyList<String>(), call("shownKeys", "lease" to lease))

    // clear needs the current lease and removes the Standup notification shown earlier.
    assertEquals(true, call("clear", "lease" to newer))
    assertEquals(emptyList<String>(), shownTitles())
    // Repeating clear with the same lease returns false.
    assertEquals(false, call("clear", "lease" to newer))
  }

  @Test
  fun alarmShowsTheReminderAndTappingOpensMainActivityWithItsTarget() {
    val lease = call("begin", "owner" to "dart") as Long
    replace(lease, 0, item("a", "Standup", now + 1_000))
    assertEquals(emptyList<String>(), shownTitles())
    val alarm = alarms.nextScheduledAlarm!!
    // Sleeps until 50 ms past the trigger so the item is due when the alarm runs; maxOf keeps the
    // sleep from going negative.
    Thread.sleep(maxOf(0, alarm.triggerAtTime - System.currentTimeMillis()) + 50)

    // The test sends the scheduled PendingIntent itself to play the alarm firing.
    alarm.operation!!.send()
    // The notification may appear after send returns, so the test waits up to 5 s.
    assertTrue(DartSide.pumpUntil(5_000) { shownTitles().isNotEmpty() })

    notifications.allNotifications.single().contentIntent.send()
    val started: Intent = shadowOf(context).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    // The token built by item() must arrive unchanged as the galbelia_local_target extra.
    assertEquals("{\"reminder\":\"a\"}", started.getStringExtra("galbelia_local_target"))
  }
}
