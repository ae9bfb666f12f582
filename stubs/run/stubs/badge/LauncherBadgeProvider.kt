// Stand-in for a launcher's badge provider (content://com.android.badge/badge): the launcher is the
// host program, so this only takes the "setAppBadgeCount" call and keeps the count it was given.
// Start it in-process with Robolectric.setupContentProvider(LauncherBadgeProvider::class.java,
// "com.android.badge").
package stubs.badge

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle

class LauncherBadgeProvider : ContentProvider() {
  /** The count last set, or null before any. */
  @Volatile var count: Int? = null
    private set

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    require(method == "setAppBadgeCount") { "unknown method $method" }
    count = requireNotNull(extras) { "no extras" }.getInt("app_badge_count")
    return null
  }

  override fun onCreate() = true
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
