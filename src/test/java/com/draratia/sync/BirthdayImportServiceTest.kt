/*
 * Checks that BirthdayImportService copies events from the device's contacts-type calendar into
 * the event database as birthdays, and that unsync removes them again. A ContentProvider
 * registered under CalendarContract.AUTHORITY serves the calendar tables from an in-memory SQLite
 * database. runService starts the service while another transaction holds the app database, then
 * polls the stored events until a given condition holds. A reminder at 9:00 on the birthday is
 * expected to appear after sync and to be gone after unsync. A user event stored beforehand must
 * survive both.
 */
package com.draratia.sync

import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import com.draratia.clearEvents
import com.draratia.database.DBHelper
import com.draratia.database.EventEntity
import com.draratia.useFreshWorkManager
import com.draratia.userEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class BirthdayImportServiceTest {

    /** The device's calendar provider as the import reads it: a contacts-type calendar and another. */
    class CalendarProvider : ContentProvider() {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database that lasts as long as this
         * provider.
         */
        private val db = SQLiteDatabase.create(null)

        override fun onCreate(): Boolean {
            db.execSQL("CREATE TABLE calendars (_id INTEGER, account_name TEXT, calendar_displayName TEXT, account_type TEXT)")
            db.execSQL("CREATE TABLE events (_id INTEGER, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, hasAlarm INTEGER, original_id INTEGER)")
            // Calendar 1 has the contacts account type and calendar 2 another type, so events in
            // calendar 2 must not be imported.
            db.execSQL("INSERT INTO calendars VALUES (1, 'me', 'Contacts', 'com.android.contacts'), (2, 'me', 'Work', 'com.google')")
            return true
        }

        /**
         * The table name is the URI's last segment, so the Events and Calendars content URIs map
         * to the "events" and "calendars" tables; grouping is not supported.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            db.query(uri.lastPathSegment, projection, selection, args, null, null, sort)

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            // Returns the URI it was given rather than one for the new row.
            db.insert(uri.lastPathSegment, null, values)
            return uri
        }

        override fun getType(uri: Uri): String? = null
        /**
         * Delete and update change nothing and report zero rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    private val dao = DBHelper.getInstance(app)!!.getDB().eventDAO()

    private fun addEvent(id: Int, calendar: Int, title: String, day: LocalDate) {
        // Midnight UTC of the day, with dtend 24 hours later, matching the form all-day events
        // take.
        val start = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put("_id", id); put("calendar_id", calendar); put("title", title)
            put("dtstart", start); put("dtend", start + 86_400_000); put("allDay", 1); put("hasAlarm", 0)
        })
    }

    private fun runService(start: () -> Unit, done: (List<EventEntity>) -> Boolean): List<EventEntity> {
        // Another write holds the database for a moment, so the service's own write lands late.
        val db = DBHelper.getInstance(app)!!.getDB().writableDatabase
        db.beginTransaction()
        start()
        // Takes the intent that start() just passed to startService and runs the service with it
        // by hand, because Robolectric does not run started services by itself.
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(BirthdayImportService::class.java, service).create().startCommand(0, 1)
        // Gives the service half a second, idling the main looper, before the transaction ends.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        db.endTransaction()
        // Polls for up to ten seconds. If the condition never holds, the last read is returned and
        // the caller's assertions report the failure.
        val until = System.currentTimeMillis() + 10_000
        var events = dao.getNotDeletedEvents()
        while (!done(events) && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            events = dao.getNotDeletedEvents()
        }
        return events
    }

    @Test
    fun syncCopiesContactsCalendarEventsAsBirthdaysAndUnsyncRemovesThem() {
        useFreshWorkManager(app)
        clearEvents(app)
        // Registering the provider under the calendar authority sends the service's calendar
        // queries to it.
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        val birthday = LocalDate.now().plusDays(3)
        // The workers that the service starts must see the rows it has just written.
        val reminder = birthday.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val reminderSet = { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.any { it.triggerAtTime == reminder } }
        // Event 7 is in the contacts calendar and should be imported, event 8 is in the other
        // calendar, and event 9 lies ten years ahead; the last two should be skipped.
        addEvent(7, 1, "Ann's birthday", birthday)
        addEvent(8, 2, "Work meeting", birthday)
        addEvent(9, 1, "Too far ahead", birthday.plusYears(10))
        // This user event must be left alone by both sync and unsync.
        dao.insertAll(listOf(userEvent("Own event", birthday, LocalTime.NOON, null)))

        // Waits until the birthday and the user event are both stored and the birthday reminder
        // has been set.
        val synced = runService({ BirthdayImportService.startSync(app) }) { it.size == 2 && reminderSet() }
        val imported = synced.single { it.title == "Ann's birthday" }
        assertTrue(imported.isBirthdayEvent())
        // The import keeps the calendar event's day as the start date.
        assertEquals(birthday, imported.start_date)
        assertEquals(listOf("Ann's birthday", "Own event"), synced.mapNotNull { it.title }.sorted())
        assertTrue(reminderSet())

        // Unsync must remove the imported birthday and its reminder but keep the user event.
        val left = runService({ BirthdayImportService.startUnsync(app) }) { it.size == 1 && !reminderSet() }
        assertEquals(listOf("Own event"), left.map { it.title })
        assertTrue(!reminderSet())
    }
}
