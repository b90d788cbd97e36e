package com.draratia.sync

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.util.Log
import com.draratia.database.DBHelper
import com.draratia.database.EventEntity
import com.draratia.util.Constants
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class BirthdayImportService : IntentService("BirthdayImportService") {

    /**
     * IntentService calls this on a worker thread and handles one intent at a time. A null intent
     * or an unknown action does nothing.
     */
    override fun onHandleIntent(intent: Intent?) {
        Log.i("BBBB", "onHandleIntent: ${intent?.action}")
        intent?.let {
            when(it.action) {
                ACTION_SYNC -> importCalendarEvents()
                ACTION_UNSYNC -> clearCalendarEvents()
            }
        }
    }

    /**
     * Collects the ids of calendars whose account type does not contain "contacts", then queries
     * events that lie inside a window of several years, leaving out those calendars. Events from
     * calendars whose account type contains "contacts", or is null, are kept. Each kept event
     * becomes a birthday EventEntity dated at its start day. The entities are inserted, and alarm
     * and widget scheduling runs again.
     */
    private fun importCalendarEvents() {
        Log.i("BBBB", "importCalendarEvents: WORKED")
        val calendarId = ArrayList<Long>()
        val calendarProj = Constants.CALENDAR_PROJECTION
        try {
            // Columns 0 and 3 are read as id and account type by position, so they depend on the
            // order of Constants.CALENDAR_PROJECTION.
            val calendarQuery = contentResolver?.query(CalendarContract.Calendars.CONTENT_URI, calendarProj, null, null, null)
            while (calendarQuery != null && calendarQuery.moveToNext()) {
                val id = if (calendarQuery.isNull(0)) null else calendarQuery.getLong(0)
                val accountType = if (calendarQuery.isNull(3)) null else calendarQuery.getString(3)
                if (id != null && accountType != null) {
                    if (!accountType.contains("contacts", ignoreCase = true)) {
                        calendarId.add(id)
                    }
                }
            }
            calendarQuery?.close()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

        val eventLevelProj = Constants.EVENT_PROJECTION
        val curr = LocalDateTime.now()
        // If the current year is Y, the window runs from 1 January of Y-1 at 00:00:00 to 31
        // December of Y+5 at 23:59:59, in the device zone.
        val start = curr.minusYears(1).withMonth(1).withDayOfMonth(1)
            .withHour(0).withMinute(0).withSecond(0)

        val end = curr.plusYears(5).withMonth(12).withDayOfMonth(31)
            .withHour(23).withMinute(59).withSecond(59)

        val fromMillis = ZonedDateTime.of(start, ZoneId.systemDefault()).toInstant().toEpochMilli()
        val toMillis = ZonedDateTime.of(end, ZoneId.systemDefault()).toInstant().toEpochMilli()

        // build WHERE clause
        var selection = "(${CalendarContract.Events.DTSTART} >= ?) AND (${CalendarContract.Events.DTEND} <= ?)"
        if (calendarId.isNotEmpty()) {
            // With calendar ids 3 and 7, this adds "calendar_id NOT IN (?,?)", and the params
            // become [from, to, "3", "7"]. The values must follow the same order as the
            // placeholders.
            selection += " AND ${CalendarContract.Events.CALENDAR_ID} NOT IN ("
            for (i in 0 until calendarId.size) {
                selection += if (i == 0) "?" else ",?"
            }
            selection += ")"
        }

        // build WHERE param
        val params: Array<String>
        if (calendarId.isEmpty()) {
            params = arrayOf(
                fromMillis.toString(),
                toMillis.toString()
            )
        } else {
            val list = ArrayList<String>()
            list.add(fromMillis.toString())
            list.add(toMillis.toString())
            for (id in calendarId) {
                list.add(id.toString())
            }
            params = list.toTypedArray()
        }

        // import events to db
        val eventsForInsertion = arrayListOf<EventEntity>()
        try {
            val eventLevelQuery = contentResolver?.query(CalendarContract.Events.CONTENT_URI, eventLevelProj, selection, params, null)
            while (eventLevelQuery != null && eventLevelQuery.moveToNext()) {
                // Columns are read by position from Constants.EVENT_PROJECTION.
                val id = eventLevelQuery.getLong(0)
                val title = eventLevelQuery.getString(1)
                val start = eventLevelQuery.getLong(2)
                val end = eventLevelQuery.getLong(3)
                val allDay = eventLevelQuery.getInt(4)
                val hasAlarm = eventLevelQuery.getInt(5)
                val isRecurring = eventLevelQuery.getInt(6)

                Log.d("SettingsActivity", "$id: $title | ${Date(start)} | allDay = ${allDay == 1} | hasAlarm = ${hasAlarm == 1}")

                // The calendar provider stores all-day starts as UTC midnight. Reading them in UTC
                // keeps the right date, while a zone west of UTC would give the previous day.
                val appCal = Calendar.getInstance(if (allDay == 1) TimeZone.getTimeZone("UTC+0") else TimeZone.getDefault(), Locale.US)
                appCal.timeInMillis = start
                // Calendar.MONTH counts from 0, hence the +1; the time is set to midnight, so only
                // the date is kept.
                val localStart = LocalDateTime.of(appCal.get(Calendar.YEAR), appCal.get(Calendar.MONTH) + 1,
                    appCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0)

                // The Long id is narrowed to Int, and an id of 0 is stored as 99.
                var eventId = id.toInt()
                if (eventId == 0) {
                    eventId = 99
                }
                eventsForInsertion.add(EventEntity.getGoogleBirthdayEventFrom(eventId, title, localStart))
            }
            eventLevelQuery?.close()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        // The insert runs on its own thread; the worker scheduling on the next line waits for it,
        // so the alarms and the widget see the imported events.
        Thread {
                DBHelper.getInstance(this)?.getDB()?.eventDAO()?.insertAll(eventsForInsertion.toList())
            }.apply { start() }.join()
        AlarmSchedulerService.startService(this)
    }

    /**
     * Deletes every Google birthday event from the database and then reschedules, so alarms and
     * the widget drop them.
     */
    private fun clearCalendarEvents() {
        Log.i("BBBB", "clearCalendarEvents: WORKED")
        // As in the import, join makes the scheduling below wait until the delete is done.
        Thread {
                DBHelper.getInstance(this)?.getDB()?.eventDAO()?.deleteAllGoogleBirthdayEvents()
            }.apply { start() }.join()
        AlarmSchedulerService.startService(this)
    }

    companion object {
        /**
         * These actions are private, so only startSync and startUnsync build intents that
         * onHandleIntent acts on.
         */
        private const val ACTION_SYNC = "actionSync"
        private const val ACTION_UNSYNC = "actionUnsync"

        /**
         * Queues an import; the service runs it in the background after any intents already
         * queued.
         */
        fun startSync(context: Context) {
            val serviceIntent = Intent(context, BirthdayImportService::class.java)
            serviceIntent.action = ACTION_SYNC
            context.startService(serviceIntent)
        }

        fun startUnsync(context: Context) {
            val serviceIntent = Intent(context, BirthdayImportService::class.java)
            serviceIntent.action = ACTION_UNSYNC
            context.startService(serviceIntent)
        }
    }

}
