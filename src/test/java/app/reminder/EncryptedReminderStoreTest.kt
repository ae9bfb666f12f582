/*
 * Tests the lease counter of the encrypted reminder store and how it recovers. setUp installs
 * AndroidKeyStoreStandIn before the store is built, so the store's key lives in that keystore.
 * Leases are checked against the clock in microseconds, the previous lease and a minimum given by
 * the caller. Deleting the key or overwriting the file must give a reset state with a null owner.
 * That state records shown notification ids as cancellations, cancels them, and reads back the
 * same.
 */
package app.reminder

import android.app.Notification
import android.app.NotificationManager
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class EncryptedReminderStoreTest {
  private val context = RuntimeEnvironment.getApplication()
  private lateinit var store: EncryptedReminderStore

  @Before
  fun setUp() {
    AndroidKeyStoreStandIn.install()
    store = EncryptedReminderStore(context)
  }

  @Test
  fun leasesRiseAboveTheStoredLeaseTheMinimumAndTheClock() {
    val first = store.nextLease(0)
    // Current millis times 1000 is the clock in microseconds, and 1_000_000 off allows one second
    // of slack.
    assertTrue(first > System.currentTimeMillis() * 1000L - 1_000_000L)
    assertTrue(store.nextLease(0) > first)
    // With a minimum above both earlier leases the result is exactly the minimum plus one: first +
    // 1_000_000_000 gives first + 1_000_000_001.
    assertEquals(first + 1_000_000_001L, store.nextLease(first + 1_000_000_000L))
  }

  @Test
  fun aCorruptFileOrALostKeyResetsTheStoreAndCancelsShownIds() {
    store.write(PrivateReminderState(owner = "a", lease = store.nextLease(0), nextId = 4))
    val notifications = context.getSystemService(NotificationManager::class.java)!!
    // A notification under the store's tag with id 7 is active when the reset happens.
    notifications.notify("galbelia.private.reminders", 7, Notification.Builder(context, "c").setSmallIcon(1).build())
    // With the key entry gone, the stored file can no longer be decrypted on the next read.
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("galbelia.private.reminders.v1")

    val reset = store.read()
    assertEquals(null, reset.owner)
    // 8 is one past the shown id 7 and above the stored 4, so new ids do not reuse a cancelled
    // one.
    assertEquals(8, reset.nextId)
    assertEquals(setOf(7), reset.cancellations)
    assertEquals(0, notifications.activeNotifications.size)
    // A second read must equal the first, so recovery gives the same state after one pass.
    assertEquals(reset, store.read())

    // Three arbitrary bytes must also be treated as an unreadable file.
    File(context.noBackupFilesDir, "private-reminders.enc").writeBytes(byteArrayOf(1, 2, 3))
    assertEquals(null, store.read().owner)
    // The lease still rises after a second reset, so a lease handed out earlier is not issued
    // again.
    assertTrue(store.read().lease > reset.lease)
  }
}
