/*
 * Checks that ZuiBadgeProvider.setBadgeCount with a count of 5 reaches the content provider
 * registered under the com.android.badge authority, by reading that provider's count back.
 */
package app.badge

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.badge.LauncherBadgeProvider

@RunWith(RobolectricTestRunner::class)
class ZuiBadgeProviderTest {
  @Test
  fun setBadgeCountReachesTheLaunchersProvider() {
    val launcher = Robolectric.setupContentProvider(LauncherBadgeProvider::class.java, "com.android.badge")
    val context = RuntimeEnvironment.getApplication()

    ZuiBadgeProvider().setBadgeCount(context, ComponentName(context, "cn.galbelia.app.MainActivity"), 5)

    assertEquals(5, launcher.count)
  }
}
