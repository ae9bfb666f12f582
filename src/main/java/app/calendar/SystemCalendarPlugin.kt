/*
 * Exposes the device's system calendar to Flutter through a method channel: `attach` registers
 * this object as handler and stores the application context, and `detach` clears both. Each call
 * is validated on the calling thread, then handed to `executeAsync`, which runs the provider work
 * on one background thread. `runGuarded` turns the outcome or exception into exactly one success
 * or error reply, posted back to the main looper. The `listEvents`, `listCalendars` and
 * `createEventSync` methods each check the runtime permission first and throw `CalendarException`
 * codes that become the channel error codes.
 */
package app.calendar

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Android system calendar (CalendarProvider). Queries and inserts run on a single background thread;
 * responses are posted on the main thread.
 */
object SystemCalendarPlugin : MethodChannel.MethodCallHandler {
    /**
     * A single worker thread means queries and inserts run one at a time, in the order the calls
     * arrive.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var channel: MethodChannel? = null
    /**
     * Null until `attach` and again after `detach`; `onMethodCall` reads it once into a local, so
     * a later `detach` does not affect work already queued.
     */
    private var appContext: Context? = null

    /**
     * Prefers the application context so a short-lived context passed in is not kept alive by this
     * singleton.
     */
    fun attach(context: Context, messenger: BinaryMessenger) {
        appContext = context.applicationContext ?: context
        channel = MethodChannel(messenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    fun detach(messenger: BinaryMessenger) {
        channel?.setMethodCallHandler(null)
        channel = null
        // Also clears any handler registered under the same channel name on this messenger, even
        // if it was set through a different `MethodChannel` instance than the stored one.
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(null)
        appContext = null
    }

    /**
     * Arguments are checked here, before any thread hop, so malformed calls fail immediately with
     * `invalid_arguments`.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = appContext
        if (ctx == null) {
            result.error("system_calendar_unavailable", "context unavailable", null)
            return
        }
        when (call.method) {
            "listEvents" -> {
                val fromMs = call.argument<Number>("fromMs")?.toLong()
                val untilMs = call.argument<Number>("untilMs")?.toLong()
                // Null or blank ids are dropped; an empty set later means "no calendar filter",
                // not "no calendars".
                val calendarIds = call.argument<List<*>>("calendarIds").orEmpty()
                    .mapNotNull { it?.toString()?.takeIf { s -> s.isNotBlank() } }
                    .toSet()
                // The range must be non-empty: `fromMs` 1000 with `untilMs` 1000 is rejected, and
                // so is a missing bound.
                if (fromMs == null || untilMs == null || untilMs <= fromMs) {
                    result.error("invalid_arguments", "invalid range", null)
                    return
                }
                executeAsync(result) { listEvents(ctx, fromMs, untilMs, calendarIds) }
            }

            "createEvent" -> {
                // A missing title becomes empty and is then rejected, so only non-blank titles
                // reach the insert.
                val title = call.argument<String>("title")?.trim().orEmpty()
                val startsAt = call.argument<Number>("startsAt")?.toLong()
                val endsAt = call.argument<Number>("endsAt")?.toLong()
                val calendarId = call.argument<String>("calendarId")?.trim()?.takeIf { it.isNotEmpty() }
                val notes = call.argument<String>("notes")?.trim()?.takeIf { it.isNotEmpty() }
                if (title.isEmpty() || startsAt == null || endsAt == null || endsAt <= startsAt) {
                    result.error("invalid_arguments", "invalid event payload", null)
                    return
                }
                // Overrides the default permission code so a `SecurityException` during the insert
                // reports the write permission rather than the read one.
                executeAsync(result, permission = "calendar_write_permission_denied") {
                    createEventSync(ctx, calendarId, title, startsAt, endsAt, notes)
                }
            }

            "listCalendars" -> executeAsync(result) { listCalendars(ctx) }

            else -> result.notImplemented()
        }
    }

    /**
     * Queues `block` on the shared executor; the `permission` string is used only as the error
     * code if the block throws `SecurityException`.
     */
    fun executeAsync(
        result: MethodChannel.Result,
        permission: String = "calendar_read_permission_denied",
        block: () -> Any?,
    ) {
        executor.execute {
            result.runGuarded(block, permission)
        }
    }

    /**
     * Exactly one reply is posted per call. The more specific `CalendarException` and
     * `SecurityException` are caught before `Throwable`, so they keep their own codes. Replies go
     * through `mainHandler` because channel results must be delivered on the platform thread, not
     * the executor thread.
     */
    fun MethodChannel.Result.runGuarded(
        block: () -> Any?,
        permission: String,
    ) {
        try {
            val value = block()
            mainHandler.post { replySuccess(value) }
        } catch (e: CalendarException) {
            mainHandler.post { replyCalendarError(e) }
        } catch (e: SecurityException) {
            mainHandler.post { replySecurityError(permission, e) }
        } catch (e: Throwable) {
            mainHandler.post { reportUnexpectedError(e) }
        }
    }

    fun MethodChannel.Result.replySuccess(value: Any?) {
        success(value)
    }

    fun MethodChannel.Result.replyCalendarError(e: CalendarException) {
        error(e.code, e.message, null)
    }

    fun MethodChannel.Result.reportUnexpectedError(e: Throwable) {
        // Any other failure is reported as the calendar being unavailable.
        error("system_calendar_unavailable", e.message, null)
    }

    fun MethodChannel.Result.replySecurityError(permission: String, e: SecurityException) {
        error(permission, e.message, null)
    }

    /**
     * The code doubles as the exception message, so `replyCalendarError` sends the same string as
     * both error code and message.
     */
    class CalendarException(
        val code: String,
    ) : Exception(code)

    /**
     * Intermediate row for `listEvents`, kept so duplicates and attendee lookups can be handled
     * before conversion to channel maps.
     */
    class CalendarEvent(
        val instanceKey: String,
        val eventId: Long,
        val calendarId: String,
        val calendarName: String,
        val title: String,
        val startMs: Long,
        val endMs: Long,
        val allDay: Boolean,
        val location: String,
        val notes: String,
    )

    /**
     * Returns visible calendars only. A blank display name falls back to the account name, and the
     * list is reordered after the query.
     */
    fun listCalendars(context: Context): List<Map<String, Any>> {
        if (!hasPermission(context, Manifest.permission.READ_CALENDAR)) {
            throw CalendarException("calendar_read_permission_denied")
        }

        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
        )

        val out = mutableListOf<Map<String, Any>>()
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContract.Calendars.VISIBLE} = 1",
            null,
            "${CalendarContract.Calendars._ID} ASC"
        )?.use { c ->
            val idIdx = c.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
            val nameIdx = c.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
            val accountIdx = c.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME)
            // `IS_PRIMARY` is looked up without throwing; if the column is absent the index is -1
            // and every calendar is treated as non-primary.
            val primaryIdx = c.getColumnIndex(CalendarContract.Calendars.IS_PRIMARY)
            val accessIdx = c.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
            while (c.moveToNext()) {
                val id = c.getLong(idIdx).toString()
                val name = c.getString(nameIdx)?.trim().orEmpty()
                val account = c.getString(accountIdx)?.trim().orEmpty()
                val isPrimary = primaryIdx >= 0 && c.getInt(primaryIdx) == 1
                // Writable means the access level is at least contributor, the same threshold
                // `findPrimaryCalendarId` uses for choosing an insert target.
                val writable = c.getInt(accessIdx) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
                out.add(
                    mapOf(
                        "id" to id,
                        "name" to name.ifEmpty { account },
                        "accountName" to account,
                        "isPrimary" to isPrimary,
                        "writable" to writable
                    )
                )
            }
        }

        /**
         * Primary calendars come first, then by numeric id. For example ids 7 (primary), 3 and 12
         * come out as 7, 3, 12. An id that fails to parse would sort last.
         */
        return out.sortedWith(
            compareByDescending<Map<String, Any>> { it["isPrimary"] == true }
                .thenBy { (it["id"] as? String)?.toLongOrNull() ?: Long.MAX_VALUE }
        )
    }

    /**
     * Reads expanded instances between `fromMs` and `untilMs`, so a recurring event yields one
     * entry per occurrence. Cancelled, declined, untitled, empty-length and duplicate instances
     * are dropped, and attendees are attached afterwards in one batched lookup.
     */
    fun listEvents(
        context: Context,
        fromMs: Long,
        untilMs: Long,
        calendarIds: Set<String>,
    ): List<Map<String, Any>> {
        if (!hasPermission(context, Manifest.permission.READ_CALENDAR)) {
            throw CalendarException("calendar_read_permission_denied")
        }

        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.STATUS,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS,
        )

        val uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        // The instances URI takes the begin and end of the window as path segments, in that order.
        ContentUris.appendId(uriBuilder, fromMs)
        ContentUris.appendId(uriBuilder, untilMs)

        val events = ArrayList<CalendarEvent>()
        val seenInstances = LinkedHashSet<String>()
        context.contentResolver.query(
            uriBuilder.build(),
            projection,
            null,
            null,
            "${CalendarContract.Instances.BEGIN} ASC, ${CalendarContract.Instances.EVENT_ID} ASC"
        )?.use { c ->
            val eventIdIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID)
            val calendarIdIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID)
            val calendarNameIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_DISPLAY_NAME)
            val titleIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
            val beginIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
            val endIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.END)
            val allDayIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY)
            val locationIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_LOCATION)
            val notesIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.DESCRIPTION)
            val eventStatusIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.STATUS)
            // Optional like `IS_PRIMARY` in `listCalendars`; without it the declined filter is
            // skipped and all non-cancelled rows pass.
            val selfAttendeeStatusIdx = c.getColumnIndex(CalendarContract.Instances.SELF_ATTENDEE_STATUS)

            while (c.moveToNext()) {
                if (c.getInt(eventStatusIdx) == CalendarContract.Events.STATUS_CANCELED) continue
                if (selfAttendeeStatusIdx >= 0 &&
                    c.getInt(selfAttendeeStatusIdx) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
                ) {
                    continue
                }

                val calendarId = c.getLong(calendarIdIdx).toString()
                // The calendar filter is applied in code rather than in the query, so the provider
                // still returns rows from all calendars.
                if (calendarIds.isNotEmpty() && !calendarIds.contains(calendarId)) continue

                val title = c.getString(titleIdx)?.trim().orEmpty()
                if (title.isEmpty()) continue

                val eventId = c.getLong(eventIdIdx)

                val isAllDay = c.getInt(allDayIdx) == 1
                var startMs = c.getLong(beginIdx)
                var endMs = c.getLong(endIdx)
                // All-day bounds are read as UTC dates and moved to local midnight of the same
                // dates. An instance from UTC midnight of day D to UTC midnight of day D+1 becomes
                // local midnight D to local midnight D+1. If both land on the same day, the end is
                // pushed one calendar day past the start.
                if (isAllDay) {
                    startMs = toLocalDayStart(startMs)
                    endMs = toLocalDayStart(endMs)
                    if (endMs <= startMs) {
                        endMs = Calendar.getInstance().apply {
                            timeInMillis = startMs
                            add(Calendar.DAY_OF_MONTH, 1)
                        }.timeInMillis
                    }
                }
                // Catches timed instances whose end is not after their start; all-day ones were
                // already widened above.
                if (endMs <= startMs) continue

                // The key joins event id and adjusted bounds. For example event 42 from 1000 to
                // 5000 gives "42:1000:5000", so two rows for the same occurrence collapse into one
                // while other occurrences of a recurring event stay distinct.
                val instanceKey = "$eventId:$startMs:$endMs"
                if (!seenInstances.add(instanceKey)) continue

                events.add(
                    CalendarEvent(
                        instanceKey = instanceKey,
                        eventId = eventId,
                        calendarId = calendarId,
                        calendarName = c.getString(calendarNameIdx)?.trim().orEmpty(),
                        title = title,
                        startMs = startMs,
                        endMs = endMs,
                        allDay = isAllDay,
                        location = c.getString(locationIdx)?.trim().orEmpty(),
                        notes = c.getString(notesIdx)?.trim().orEmpty(),
                    )
                )
            }
        }

        // Attendees are fetched once for the distinct event ids. Occurrences of the same event
        // share one list, and events with no attendee rows get an empty list.
        val attendees = loadAttendees(context, events.map { it.eventId }.toSet())
        return events.map { event ->
            mapOf(
                "id" to event.instanceKey,
                "eventId" to event.eventId.toString(),
                "calendarId" to event.calendarId,
                "calendarName" to event.calendarName,
                "title" to event.title,
                "startsAt" to event.startMs,
                "endsAt" to event.endMs,
                "allDay" to event.allDay,
                "location" to event.location,
                "notes" to event.notes,
                "attendees" to (attendees[event.eventId] ?: emptyList<String>()),
            )
        }
    }

    /**
     * Returns up to 20 unique labels per event id. Each label is the trimmed name, or the email
     * when the name is empty, and entries where both are blank are skipped.
     */
    fun loadAttendees(context: Context, eventIds: Set<Long>): Map<Long, List<String>> {
        if (eventIds.isEmpty()) return emptyMap()
        val result = LinkedHashMap<Long, MutableList<String>>()
        val projection = arrayOf(
            CalendarContract.Attendees.EVENT_ID,
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
        )
        // Ids are queried in groups of 200 bound parameters to keep each `IN` clause bounded. For
        // example 450 ids run three queries of 200, 200 and 50 placeholders.
        eventIds.chunked(200).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            context.contentResolver.query(
                CalendarContract.Attendees.CONTENT_URI,
                projection,
                "${CalendarContract.Attendees.EVENT_ID} IN ($placeholders)",
                chunk.map { it.toString() }.toTypedArray(),
                null,
            )?.use { c ->
                val eventIdIdx = c.getColumnIndexOrThrow(CalendarContract.Attendees.EVENT_ID)
                val nameIdx = c.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_NAME)
                val emailIdx = c.getColumnIndexOrThrow(CalendarContract.Attendees.ATTENDEE_EMAIL)
                while (c.moveToNext()) {
                    val eventId = c.getLong(eventIdIdx)
                    val list = result.getOrPut(eventId) { mutableListOf() }
                    // The cap counts labels already kept for that event; further rows for a full
                    // event are read and ignored.
                    if (list.size >= 20) continue
                    val name = c.getString(nameIdx)?.trim().orEmpty()
                    val email = c.getString(emailIdx)?.trim().orEmpty()
                    val label = name.ifEmpty { email }
                    if (label.isNotEmpty() && label !in list) {
                        list.add(label)
                    }
                }
            }
        }
        return result
    }

    /**
     * Resolves a target calendar, inserts one event in the device's default time zone, and returns
     * the new row id taken from the inserted URI.
     */
    fun createEventSync(
        context: Context,
        calendarIdRaw: String?,
        title: String,
        startMs: Long,
        endMs: Long,
        notes: String?,
    ): Map<String, String> {
        if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
            throw CalendarException("calendar_write_permission_denied")
        }

        // A non-numeric or absent id falls back to the preferred writable calendar. If there is
        // none, the call fails with `system_calendar_no_writable`.
        val calendarId = calendarIdRaw?.toLongOrNull()
            ?: findPrimaryCalendarId(context)
            ?: throw CalendarException("system_calendar_no_writable")

        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, startMs)
            put(CalendarContract.Events.DTEND, endMs)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            // `onMethodCall` already turns blank notes into null, so this only skips the
            // description column when there is nothing to store.
            if (!notes.isNullOrEmpty()) {
                put(CalendarContract.Events.DESCRIPTION, notes)
            }
        }
        // A null insert result is reported as `system_calendar_unavailable`. A URI without a last
        // path segment yields an empty id rather than an error.
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            ?: throw CalendarException("system_calendar_unavailable")
        return mapOf("id" to (uri.lastPathSegment ?: ""))
    }

    /**
     * Considers only visible calendars at contributor access or higher. It returns a primary one
     * if present, otherwise the lowest id, and null when nothing qualifies. For example candidates
     * (3,false), (9,true) and (5,true) give 5.
     */
    fun findPrimaryCalendarId(context: Context): Long? {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
        )
        val candidates = mutableListOf<Pair<Long, Boolean>>()
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContract.Calendars.VISIBLE} = 1 AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            "${CalendarContract.Calendars._ID} ASC"
        )?.use { c ->
            val idIdx = c.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
            val primaryIdx = c.getColumnIndex(CalendarContract.Calendars.IS_PRIMARY)
            while (c.moveToNext()) {
                val id = c.getLong(idIdx)
                val isPrimary = primaryIdx >= 0 && c.getInt(primaryIdx) == 1
                candidates.add(id to isPrimary)
            }
        }
        return candidates
            .sortedWith(compareByDescending<Pair<Long, Boolean>> { it.second }.thenBy { it.first })
            .firstOrNull()
            ?.first
    }

    /**
     * Checked before each query or insert so a missing grant becomes a `CalendarException` with a
     * specific code. A `SecurityException` raised later is still mapped by `runGuarded`.
     */
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // Maps the UTC calendar date of the given instant to local midnight of that date.
    fun toLocalDayStart(utcMs: Long): Long {
        // Reads the year, month and day in UTC; `clear()` below resets every field so only that
        // date and midnight remain in the local calendar.
        val utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMs }
        return Calendar.getInstance().apply {
            clear()
            set(
                utcCal.get(Calendar.YEAR),
                utcCal.get(Calendar.MONTH),
                utcCal.get(Calendar.DAY_OF_MONTH),
                0,
                0,
                0
            )
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /**
     * Must match the channel name used on the Dart side; both `attach` and `detach` rely on it.
     */
    private const val CHANNEL = "cn.galbelia.app/system_calendar"
}
