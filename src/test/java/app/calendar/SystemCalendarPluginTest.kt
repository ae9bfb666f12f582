/*
 * Exercises SystemCalendarPlugin over its method channel against a calendar provider installed for
 * each test. The default time zone is pinned to Asia/Shanghai (UTC+8), so all-day shifts and
 * stored event zones have known values. Helpers write calendars, events and attendees straight
 * into the provider. Each test then calls listCalendars, listEvents or createEvent as Dart would
 * and checks either the reply maps or the rows written. Permissions are granted per test through
 * the application shadow, so a test that grants none sees the plugin's permission errors.
 */
package app.calendar

import android.Manifest
import android.content.ContentValues
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import java.time.Instant
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.DartSide
import stubs.calendar.CalendarProviderStandIn

@RunWith(RobolectricTestRunner::class)
class SystemCalendarPluginTest {
  private val context = RuntimeEnvironment.getApplication()
  private val engine = FlutterEngine(context)
  private val dart = DartSide(engine)
  /**
   * The original default zone is captured when the test object is built, so restoreZone can put it
   * back.
   */
  private val zone = TimeZone.getDefault()

  @Before
  fun setUp() {
    // TimeZone's default is global to the JVM, which is why the After method restores it;
    // otherwise the pinned zone would carry into other tests.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
    // The provider has to be in place before any insert helper or plugin call touches the calendar
    // URIs.
    CalendarProviderStandIn.install()
    SystemCalendarPlugin.attach(context, engine.dartExecutor.binaryMessenger)
  }

  @After
  fun restoreZone() = TimeZone.setDefault(zone)

  private fun insert(uri: android.net.Uri, vararg values: Pair<String, Any?>): Long {
    val row = ContentValues()
    // Values must be strings or numbers. Every number, including Int flags such as IS_PRIMARY and
    // the access levels, is stored as a Long.
    values.forEach { (k, v) -> if (v is String) row.put(k, v) else row.put(k, (v as Number).toLong()) }
    // The id of the new row is the last path segment of the URI that the insert returns.
    return context.contentResolver.insert(uri, row)!!.lastPathSegment!!.toLong()
  }

  private fun calendar(name: String, primary: Int, access: Int) = insert(
    Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME to name, Calendars.ACCOUNT_NAME to "me@example.com",
    Calendars.IS_PRIMARY to primary, Calendars.CALENDAR_ACCESS_LEVEL to access,
  )

  private fun event(calendar: Long, title: String, start: String, end: String, vararg more: Pair<String, Any?>) = insert(
    Events.CONTENT_URI, Events.CALENDAR_ID to calendar, Events.TITLE to title,
    Events.DTSTART to Instant.parse(start).toEpochMilli(), Events.DTEND to Instant.parse(end).toEpochMilli(), *more,
  )

  /**
   * Returns the FlutterException code of a call that is expected to fail. A call that succeeds
   * leaves null, the cast then throws, and the test fails.
   */
  private fun fails(method: String, args: Any? = null): String =
    (runCatching { dart.invoke(CHANNEL, method, args) }.exceptionOrNull() as FlutterException).code

  @Test
  fun listCalendarsPutsThePrimaryFirstAndTellsWhichAreWritable() {
    shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR)
    calendar("Work", 0, Calendars.CAL_ACCESS_OWNER)
    calendar("Home", 1, Calendars.CAL_ACCESS_OWNER)
    calendar("Holidays", 0, Calendars.CAL_ACCESS_READ)

    // The ids follow insertion order: Work 1, Home 2, Holidays 3. Home is primary, so it comes
    // first. The others keep id order. Writable is true for the owner-level calendars and false
    // for the read-level one.
    val reply = dart.invoke(CHANNEL, "listCalendars") as List<*>

    assertEquals(
      listOf("2 Home true true", "1 Work false true", "3 Holidays false false"),
      reply.map { (it as Map<*, *>).let { c -> "${c["id"]} ${c["name"]} ${c["isPrimary"]} ${c["writable"]}" } },
    )
  }

  @Test
  fun listEventsDropsCancelledDeclinedUntitledAndEmptyEntriesAndMovesAllDayToLocalMidnight() {
    shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR)
    val work = calendar("Work", 0, Calendars.CAL_ACCESS_OWNER)
    val home = calendar("Home", 1, Calendars.CAL_ACCESS_OWNER)
    // The title is padded with spaces so the test can check that the reply trims it.
    val standup = event(
      work, " Standup ", "2024-05-02T02:00:00Z", "2024-05-02T02:30:00Z",
      Events.EVENT_LOCATION to "Room 1", Events.DESCRIPTION to "daily",
    )
    // Of the three attendees, one has a name, one has only an email that stands in for the name,
    // and one has a blank name that is dropped.
    insert(Attendees.CONTENT_URI, Attendees.EVENT_ID to standup, Attendees.ATTENDEE_NAME to "Ann")
    insert(Attendees.CONTENT_URI, Attendees.EVENT_ID to standup, Attendees.ATTENDEE_EMAIL to "bob@example.com")
    insert(Attendees.CONTENT_URI, Attendees.EVENT_ID to standup, Attendees.ATTENDEE_NAME to " ")
    // The next four events are each dropped by one rule: a cancelled status, the own attendance
    // declined, a blank title, and a start equal to the end.
    event(work, "Cancelled", "2024-05-02T03:00:00Z", "2024-05-02T04:00:00Z", Events.STATUS to Events.STATUS_CANCELED)
    event(
      work, "Declined", "2024-05-02T03:00:00Z", "2024-05-02T04:00:00Z",
      Events.SELF_ATTENDEE_STATUS to Attendees.ATTENDEE_STATUS_DECLINED,
    )
    event(work, "  ", "2024-05-02T03:00:00Z", "2024-05-02T04:00:00Z")
    event(work, "Empty", "2024-05-02T05:00:00Z", "2024-05-02T05:00:00Z")
    // An all-day event is stored as UTC midnight to the next UTC midnight. The reply moves it to
    // local midnight in UTC+8, which is 16:00 UTC on the day before each stored bound.
    val holiday = event(home, "Holiday", "2024-05-02T00:00:00Z", "2024-05-03T00:00:00Z", Events.ALL_DAY to 1)
    // The range covers one local day, from local midnight to local midnight, written as 16:00 UTC
    // to 16:00 UTC the next day.
    val range = mapOf(
      "fromMs" to Instant.parse("2024-05-01T16:00:00Z").toEpochMilli(),
      "untilMs" to Instant.parse("2024-05-02T16:00:00Z").toEpochMilli(),
    )

    val reply = dart.invoke(CHANNEL, "listEvents", range) as List<*>

    val localMay2 = Instant.parse("2024-05-01T16:00:00Z").toEpochMilli()
    val localMay3 = Instant.parse("2024-05-02T16:00:00Z").toEpochMilli()
    // The holiday comes first because its shifted start is earlier than the standup's 02:00 UTC
    // start. Each id joins eventId, start and end, for example
    // standup:1714615200000:1714617000000. A missing location or notes becomes an empty string.
    assertEquals(
      listOf(
        mapOf(
          "id" to "$holiday:$localMay2:$localMay3", "eventId" to "$holiday", "calendarId" to "$home",
          "calendarName" to "Home", "title" to "Holiday", "startsAt" to localMay2, "endsAt" to localMay3,
          "allDay" to true, "location" to "", "notes" to "", "attendees" to emptyList<String>(),
        ),
        mapOf(
          "id" to "$standup:1714615200000:1714617000000", "eventId" to "$standup", "calendarId" to "$work",
          "calendarName" to "Work", "title" to "Standup", "startsAt" to 1714615200000L, "endsAt" to 1714617000000L,
          "allDay" to false, "location" to "Room 1", "notes" to "daily", "attendees" to listOf("Ann", "bob@example.com"),
        ),
      ),
      reply,
    )
    // calendarIds are passed as strings. The empty entry matches no calendar, so only the Work
    // event remains.
    val onlyWork = dart.invoke(CHANNEL, "listEvents", range + ("calendarIds" to listOf("$work", ""))) as List<*>
    assertEquals(listOf("Standup"), onlyWork.map { (it as Map<*, *>)["title"] })
  }

  @Test
  fun createEventWritesToThePrimaryWritableCalendar() {
    shadowOf(context).grantPermissions(Manifest.permission.WRITE_CALENDAR)
    // Shared is primary but read-only, and Work is writable but not primary. Only Home is both
    // primary and owner-level, so the new event has to land there.
    calendar("Shared", 1, Calendars.CAL_ACCESS_READ)
    calendar("Work", 0, Calendars.CAL_ACCESS_OWNER)
    val home = calendar("Home", 1, Calendars.CAL_ACCESS_OWNER)

    // The reply's id is a string, and it is used below as the selection argument for reading the
    // row back.
    val reply = dart.invoke(
      CHANNEL, "createEvent",
      mapOf("title" to " Review ", "startsAt" to 1_714_615_200_000L, "endsAt" to 1_714_617_000_000L, "notes" to "notes"),
    ) as Map<*, *>

    context.contentResolver.query(Events.CONTENT_URI, null, "_id = ?", arrayOf(reply["id"] as String), null)!!.use {
      it.moveToFirst()
      assertEquals(home, it.getLong(it.getColumnIndexOrThrow(Events.CALENDAR_ID)))
      assertEquals("Review", it.getString(it.getColumnIndexOrThrow(Events.TITLE)))
      // The stored event zone is the default zone pinned in setUp.
      assertEquals("Asia/Shanghai", it.getString(it.getColumnIndexOrThrow(Events.EVENT_TIMEZONE)))
    }
  }

  @Test
  fun errorsNameWhatIsMissing() {
    val event = mapOf("title" to "Review", "startsAt" to 1L, "endsAt" to 2L)
    assertEquals("calendar_read_permission_denied", fails("listCalendars"))
    // Nothing is granted yet, so valid arguments fail on the read permission.
    assertEquals("calendar_read_permission_denied", fails("listEvents", mapOf("fromMs" to 1, "untilMs" to 2)))
    assertEquals("calendar_write_permission_denied", fails("createEvent", event))
    // The arguments are checked before the permissions. An empty range (untilMs equal to fromMs)
    // or a blank title gives invalid_arguments even with no permission granted.
    assertEquals("invalid_arguments", fails("listEvents", mapOf("fromMs" to 2, "untilMs" to 2)))
    assertEquals("invalid_arguments", fails("createEvent", event + ("title" to " ")))
    shadowOf(context).grantPermissions(Manifest.permission.WRITE_CALENDAR)
    // The only calendar is read-only, so a call that passes the permission check still finds
    // nowhere to write.
    calendar("Holidays", 1, Calendars.CAL_ACCESS_READ)
    assertEquals("system_calendar_no_writable", fails("createEvent", event))
  }

  private companion object {
    const val CHANNEL = "cn.galbelia.app/system_calendar"
  }
}
