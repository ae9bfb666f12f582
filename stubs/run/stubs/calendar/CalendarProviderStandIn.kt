// Stand-in for Android's calendar provider (Robolectric has none): the Calendars, Events, Instances
// and Attendees tables with the columns the app reads and writes, on SQLite. Instances are the
// events that overlap the range in the URI (no recurrence expansion).
// Start it with CalendarProviderStandIn.install(); add calendars, events and attendees by inserting
// through the ContentResolver at CalendarContract's URIs.
package stubs.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

class CalendarProviderStandIn : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL(
      "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT, " +
        "isPrimary INTEGER, calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1)"
    )
    db.execSQL(
      "CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, " +
        "dtend INTEGER, eventTimezone TEXT, allDay INTEGER DEFAULT 0, eventLocation TEXT, description TEXT, " +
        "eventStatus INTEGER DEFAULT 0, selfAttendeeStatus INTEGER DEFAULT 0)"
    )
    db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT)")
    // Each instance row reuses its event's _id, while Android's Instances table gives instances
    // row ids of their own.
    db.execSQL(
      "CREATE VIEW Instances AS SELECT e._id AS _id, e._id AS event_id, e.calendar_id, c.calendar_displayName, " +
        "e.title, e.dtstart AS begin, e.dtend AS \"end\", e.allDay, e.eventLocation, e.description, " +
        "e.eventStatus, e.selfAttendeeStatus FROM Events e JOIN Calendars c ON c._id = e.calendar_id"
    )
    return true
  }

  private fun table(uri: Uri): String = when (uri.pathSegments.first()) {
    "calendars" -> "Calendars"
    "events" -> "Events"
    "attendees" -> "Attendees"
    "instances" -> "Instances"
    else -> throw IllegalArgumentException("unknown uri $uri")
  }

  /**
   * No calendar permission is checked here or in the writes, and no change reaches observers
   * through notifyChange, unlike Android's calendar provider.
   */
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
    if (table(uri) != "Instances") return db.query(table(uri), projection, selection, args, null, null, sort)
    // content://com.android.calendar/instances/when/<begin>/<end>
    val (from, until) = uri.pathSegments.takeLast(2)
    val where = "begin < ? AND \"end\" > ?" + if (selection != null) " AND ($selection)" else ""
    return db.query("Instances", projection, where, arrayOf(until, from) + args.orEmpty(), null, null, sort)
  }

  /**
   * Rows are stored as given, while Android's provider rejects an event that lacks calendar_id,
   * dtstart or eventTimezone.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri =
    ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
    db.update(table(uri), values, selection, args)

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
    db.delete(table(uri), selection, args)

  override fun getType(uri: Uri): String? = null

  companion object {
    fun install(): CalendarProviderStandIn =
      Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
  }
}
