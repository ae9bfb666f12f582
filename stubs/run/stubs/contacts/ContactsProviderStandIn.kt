// Stand-in for Android's contacts provider (ContactsContract; Robolectric has none): a plain
// ContentProvider on an in-memory SQLite database with the tables, views and columns the app
// reads and writes. Each raw contact makes its own contact (no aggregation), unless its insert
// names a contact_id; the display name, photo and lookup key are worked out as the real
// provider does in its simplest form. Start it with ContactsProviderStandIn.install().
package stubs.contacts

import android.accounts.Account
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

class ContactsProviderStandIn : ContentProvider() {
  private lateinit var db: SQLiteDatabase
  private var defaultAccount: Account? = null

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    val dataColumns = (1..14).joinToString("") { "data$it, " }
    db.execSQL(
      "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, starred INTEGER NOT NULL DEFAULT 0, " +
        "custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, contact_last_updated_timestamp INTEGER)",
    )
    db.execSQL(
      "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, " +
        "account_type TEXT, account_name TEXT, sourceid TEXT)",
    )
    db.execSQL(
      "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, " +
        "is_primary INTEGER NOT NULL DEFAULT 0, is_read_only INTEGER NOT NULL DEFAULT 0, ${dataColumns}data15 BLOB)",
    )
    db.execSQL(
      "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_type TEXT, account_name TEXT, " +
        "auto_add INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, " +
        "group_visible INTEGER NOT NULL DEFAULT 1)",
    )
    db.execSQL(
      "CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_type AS account_type, " +
        "r.account_name AS account_name, c.lookup AS lookup FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id " +
        "JOIN contacts c ON c._id = r.contact_id",
    )
    fun first(mimeType: String, column: String = "data1") =
      "(SELECT $column FROM view_data v WHERE v.contact_id = c._id AND v.mimetype = '$mimeType' AND v.$column IS NOT NULL " +
        "ORDER BY v.is_primary DESC, v._id LIMIT 1)"
    val photo = CommonDataKinds.Photo.CONTENT_ITEM_TYPE
    db.execSQL(
      "CREATE VIEW view_contacts AS SELECT c.*, COALESCE(${first(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)}, " +
        "${first(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)}, ${first(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)}, " +
        "${first(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)}, ${first(CommonDataKinds.Email.CONTENT_ITEM_TYPE)}) AS display_name, " +
        "(SELECT v._id FROM view_data v WHERE v.contact_id = c._id AND v.mimetype = '$photo' AND v.data15 IS NOT NULL LIMIT 1) AS photo_id, " +
        "(SELECT '${ContactsContract.Contacts.CONTENT_URI}/' || c._id || '/photo' FROM view_data v WHERE v.contact_id = c._id " +
        "AND v.mimetype = '$photo' AND v.data15 IS NOT NULL LIMIT 1) AS photo_thumb_uri FROM contacts c",
    )
    return true
  }

  /**
   * No READ_CONTACTS or WRITE_CONTACTS permission is checked here or in the writes, and no change
   * is reported to observers through notifyChange, both of which Android's contacts provider does.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
    val (view, where, args) = when (matcher.match(uri)) {
      CONTACTS -> Triple("view_contacts", null, emptyArray())
      CONTACT -> Triple("view_contacts", "_id = ?", arrayOf(uri.pathSegments[1]))
      CONTACT_PHOTO -> Triple(
        "view_data", "contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
        arrayOf(uri.pathSegments[1], CommonDataKinds.Photo.CONTENT_ITEM_TYPE),
      )
      LOOKUP, LOOKUP_ID -> Triple("view_contacts", "lookup = ?", arrayOf(uri.pathSegments[2]))
      // Any substring of the display name matches here, while Android's filter matches names by
      // the start of their words.
      FILTER -> Triple("view_contacts", "display_name LIKE ?", arrayOf("%${uri.lastPathSegment}%"))
      RAW_CONTACTS -> Triple("raw_contacts", null, emptyArray())
      // Data rows here carry no display_name or other contact columns, which Android's data view
      // adds to each row.
      DATA -> Triple("view_data", null, emptyArray())
      DATA_ROW -> Triple("view_data", "_id = ?", arrayOf(uri.lastPathSegment!!))
      PHONES -> Triple("view_data", "mimetype = ?", arrayOf(CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
      EMAILS -> Triple("view_data", "mimetype = ?", arrayOf(CommonDataKinds.Email.CONTENT_ITEM_TYPE))
      GROUPS -> Triple("groups", null, emptyArray())
      else -> throw IllegalArgumentException("Unknown URI $uri")
    }
    val (sel, selArgs) = and(where, args, selection, selectionArgs)
    return db.query(view, projection, sel, selArgs, null, null, sortOrder)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values ?: ContentValues())
    return when (matcher.match(uri)) {
      RAW_CONTACTS -> {
        if (row.getAsLong("contact_id") == null) {
          val contactId = db.insertOrThrow("contacts", null, ContentValues().apply { put("contact_last_updated_timestamp", System.currentTimeMillis()) })
          db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", arrayOf("0r$contactId", contactId))
          row.put("contact_id", contactId)
        }
        ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, row))
      }
      DATA -> {
        val id = db.insertOrThrow("data", null, row)
        completeRows()
        ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)
      }
      GROUPS -> ContentUris.withAppendedId(uri, db.insertOrThrow("groups", null, row))
      else -> throw IllegalArgumentException("Unknown URI $uri")
    }
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
    val row = values ?: ContentValues()
    return when (matcher.match(uri)) {
      CONTACT -> {
        row.put("contact_last_updated_timestamp", System.currentTimeMillis())
        val (sel, args) = and("_id = ?", arrayOf(uri.lastPathSegment!!), selection, selectionArgs)
        db.update("contacts", row, sel, args)
      }
      DATA, DATA_ROW -> {
        val (sel, args) = dataRows(uri, selection, selectionArgs)
        db.update("data", row, sel, args).also { completeRows() }
      }
      GROUPS -> db.update("groups", row, selection, selectionArgs)
      else -> throw IllegalArgumentException("Unknown URI $uri")
    }
  }

  /**
   * Contacts and raw contacts can't be deleted here because the call throws, unlike in Android's
   * provider.
   */
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
    when (matcher.match(uri)) {
      DATA, DATA_ROW -> {
        val (sel, args) = dataRows(uri, selection, selectionArgs)
        db.delete("data", sel, args)
      }
      // Group rows are removed outright here, while Android's provider only marks a group deleted
      // unless the caller is a sync adapter.
      GROUPS -> db.delete("groups", selection, selectionArgs)
      else -> throw IllegalArgumentException("Unknown URI $uri")
    }

  /** The default account for new contacts, as ContactsContract.Settings reads and sets it. */
  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
    when (method) {
      ContactsContract.Settings.QUERY_DEFAULT_ACCOUNT_METHOD ->
        Bundle().apply { putParcelable(ContactsContract.Settings.KEY_DEFAULT_ACCOUNT, defaultAccount) }
      // Any name and type are accepted here with no permission check, while Android's provider
      // requires SET_DEFAULT_ACCOUNT.
      ContactsContract.Settings.SET_DEFAULT_ACCOUNT_METHOD -> {
        val name = extras?.getString(ContactsContract.Settings.ACCOUNT_NAME)
        val type = extras?.getString(ContactsContract.Settings.ACCOUNT_TYPE)
        defaultAccount = if (name != null && type != null) Account(name, type) else null
        null
      }
      else -> null
    }

  /**
   * This stub always gives null, while Android's provider gives the MIME type of the URI.
   */
  override fun getType(uri: Uri): String? = null

  /** Data rows are chosen through the data view, so a selection may name contact_id and the account. */
  private fun dataRows(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String, Array<String>?> {
    val (sel, args) = if (matcher.match(uri) == DATA_ROW) {
      and("_id = ?", arrayOf(uri.lastPathSegment!!), selection, selectionArgs)
    } else {
      selection to selectionArgs
    }
    return "_id IN (SELECT _id FROM view_data${sel?.let { " WHERE $it" }.orEmpty()})" to args
  }

  /** Fills what the provider derives: a name's display name, a phone's normalized number. */
  private fun completeRows() {
    db.execSQL(
      "UPDATE data SET data1 = TRIM(COALESCE(data4 || ' ', '') || COALESCE(data2 || ' ', '') || COALESCE(data5 || ' ', '') || " +
        "COALESCE(data3 || ' ', '') || COALESCE(data6, '')) WHERE mimetype = ? AND data1 IS NULL",
      arrayOf(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE),
    )
    db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ? AND data4 IS NULL", arrayOf(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)).use {
      while (it.moveToNext()) {
        db.execSQL("UPDATE data SET data4 = ? WHERE _id = ?", arrayOf(PhoneNumberUtils.normalizeNumber(it.getString(1) ?: ""), it.getLong(0)))
      }
    }
  }

  private fun and(where: String?, args: Array<String>, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>?> {
    val parts = listOfNotNull(where, selection?.takeIf { it.isNotBlank() })
    val all = args + selectionArgs.orEmpty()
    return parts.joinToString(" AND ") { "($it)" }.ifEmpty { null } to all.takeIf { it.isNotEmpty() }
  }

  companion object {
    private const val CONTACTS = 1
    private const val CONTACT = 2
    private const val CONTACT_PHOTO = 3
    private const val LOOKUP = 4
    private const val LOOKUP_ID = 5
    private const val FILTER = 6
    private const val RAW_CONTACTS = 10
    private const val DATA = 20
    private const val DATA_ROW = 21
    private const val PHONES = 22
    private const val EMAILS = 23
    private const val GROUPS = 30

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
      val authority = ContactsContract.AUTHORITY
      addURI(authority, "contacts", CONTACTS)
      addURI(authority, "contacts/#", CONTACT)
      addURI(authority, "contacts/#/photo", CONTACT_PHOTO)
      addURI(authority, "contacts/lookup/*", LOOKUP)
      addURI(authority, "contacts/lookup/*/#", LOOKUP_ID)
      addURI(authority, "contacts/filter/*", FILTER)
      addURI(authority, "raw_contacts", RAW_CONTACTS)
      addURI(authority, "data", DATA)
      addURI(authority, "data/#", DATA_ROW)
      addURI(authority, "data/phones", PHONES)
      addURI(authority, "data/emails", EMAILS)
      addURI(authority, "groups", GROUPS)
    }

    /** Registers a new, empty provider under ContactsContract.AUTHORITY for this Robolectric run. */
    fun install(): ContactsProviderStandIn = Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
  }
}
