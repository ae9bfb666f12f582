// Stand-in for Android's media provider (Robolectric has none): the images table on SQLite, with
// each entry's bytes kept in a file under the given folder, so that MediaStore inserts, reads and
// writes through the ContentResolver work. Start it with MediaStoreStandIn.install(folder).
package stubs.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * Rows go to one in-memory SQLite table whatever the uri names, so they vanish with the process,
 * unlike Android's media provider, which routes each media kind by its uri and keeps rows on disk.
 */
class MediaStoreStandIn : ContentProvider() {
  private lateinit var db: SQLiteDatabase
  lateinit var folder: File

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, _data TEXT)")
    return true
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val id = db.insertOrThrow("images", null, values)
    val file = File(folder, "$id-${values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}")
    file.createNewFile()
    db.execSQL("UPDATE images SET _data = ? WHERE _id = ?", arrayOf(file.path, id))
    return ContentUris.withAppendedId(uri, id)
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val path = db.rawQuery("SELECT _data FROM images WHERE _id = ?", arrayOf(uri.lastPathSegment)).use {
      if (it.moveToFirst()) it.getString(0) else throw java.io.FileNotFoundException(uri.toString())
    }
    return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
    db.query("images", projection, where(uri, selection), whereArgs(uri, args), null, null, sort)

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
    db.delete("images", where(uri, selection), whereArgs(uri, args))

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
    db.update("images", values, where(uri, selection), whereArgs(uri, args))

  /**
   * Null here, unlike Android's media provider, which gives an item's MIME type.
   */
  override fun getType(uri: Uri): String? = null

  // A uri ending in an id names that one entry.
  private fun where(uri: Uri, selection: String?): String? =
    if (uri.lastPathSegment?.toLongOrNull() != null) "_id = ?" + (selection?.let { " AND ($it)" } ?: "") else selection

  private fun whereArgs(uri: Uri, args: Array<out String>?): Array<out String>? =
    uri.lastPathSegment?.takeIf { it.toLongOrNull() != null }?.let { arrayOf(it) + args.orEmpty() } ?: args

  companion object {
    fun install(folder: File): MediaStoreStandIn =
      Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).also {
        it.folder = folder.apply { mkdirs() }
      }
  }
}
