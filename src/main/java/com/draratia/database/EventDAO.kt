/*
 * Maps EventEntity objects to rows of the events table and back. toValues writes dates and times
 * as ISO text and weekdays as their value from 1 to 7, and fromCursor undoes each conversion. Both
 * must change together, and together with the CREATE TABLE in EventsDatabase.
 */
package com.draratia.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

class EventDAO(private val helper: SQLiteOpenHelper) {

    /**
     * Inserts the events in one transaction; an event without an id gets a new one, an event
     * with an id replaces the row of that id.
     */
    fun insertAll(events: List<EventEntity>) {
        val db = helper.writableDatabase
        // If any insert throws, endTransaction runs without setTransactionSuccessful and rolls
        // back every row of the batch.
        db.beginTransaction()
        try {
            // CONFLICT_REPLACE removes the row with the same event_id and writes the new one in
            // its place.
            events.forEach { db.insertWithOnConflict(TABLE, null, toValues(it), SQLiteDatabase.CONFLICT_REPLACE) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes the rows for which EventEntity.isBirthdayEvent() holds.
     */
    fun deleteAllGoogleBirthdayEvents() {
        // A comparison with NULL is never true in SQL, so rows whose birthday_event_id is missing
        // or 0 stay.
        helper.writableDatabase.delete(TABLE, "birthday_event_id IS NOT NULL AND birthday_event_id != ?", arrayOf("0"))
    }

    fun getNotDeletedEvents(): List<EventEntity> {
        val events = ArrayList<EventEntity>()
        // Sorted by event_id ascending; use closes the cursor even when fromCursor throws.
        helper.readableDatabase.query(TABLE, null, "is_deleted = ?", arrayOf("0"), null, null, "event_id").use {
            while (it.moveToNext()) events.add(fromCursor(it))
        }
        return events
    }

    private fun toValues(event: EventEntity) = ContentValues().apply {
        // Left out when null, so SQLite assigns the next AUTOINCREMENT id.
        event.event_id?.let { put("event_id", it) }
        put("title", event.title)
        put("start_date", event.start_date?.toString())
        put("end_date", event.end_date?.toString())
        put("admin_event", event.admin_event)
        put("event_time", event.event_time?.toString())
        put("alarm_time", event.alarm_time?.toString())
        put("alarm_repeat_position", event.alarm_repeat_position)
        put("google_event_id", event.google_event_id)
        put("google_reminder_id", event.google_reminder_id)
        put("birthday_event_id", event.birthday_event_id)
        put("birthday_reminder_id", event.birthday_reminder_id)
        put("is_original_event", event.is_original_event)
        put("repeat_event_id", event.repeat_event_id)
        put("is_user_event", event.is_user_event)
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday; fromCursor turns it back with
        // DayOfWeek.of.
        put("bi_weekly_first_day", event.biWeeklyFirstDay?.value)
        put("bi_weekly_second_day", event.biWeeklySecondDay?.value)
        put("is_deleted", event.is_deleted)
    }

    private fun fromCursor(c: Cursor): EventEntity {
        // Each helper finds the column by name and turns SQL NULL into Kotlin null.
        fun text(column: String) = c.getColumnIndexOrThrow(column).let { if (c.isNull(it)) null else c.getString(it) }
        fun int(column: String) = c.getColumnIndexOrThrow(column).let { if (c.isNull(it)) null else c.getInt(it) }
        // NULL reads as false, as does any value other than 1.
        fun bool(column: String) = int(column) == 1
        // Arguments go by position, so their order must follow the EventEntity constructor.
        // LocalDate.parse and LocalTime.parse read back the ISO text that toValues wrote, for
        // example "2024-03-05" and "09:30".
        return EventEntity(
            c.getLong(c.getColumnIndexOrThrow("event_id")),
            text("title"),
            text("start_date")?.let { LocalDate.parse(it) },
            text("end_date")?.let { LocalDate.parse(it) },
            bool("admin_event"),
            text("event_time")?.let { LocalTime.parse(it) },
            text("alarm_time")?.let { LocalTime.parse(it) },
            int("alarm_repeat_position") ?: 0,
            int("google_event_id"),
            int("google_reminder_id"),
            int("birthday_event_id"),
            int("birthday_reminder_id"),
            bool("is_original_event"),
            text("repeat_event_id"),
            bool("is_user_event"),
            int("bi_weekly_first_day")?.let { DayOfWeek.of(it) },
            int("bi_weekly_second_day")?.let { DayOfWeek.of(it) },
            bool("is_deleted")
        )
    }

    companion object {
        const val TABLE = "events"
    }
}
