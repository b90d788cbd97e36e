/*
 * Inserts a user event, a birthday and a holiday marked deleted into the process-wide event
 * database. It then checks that reading the not-deleted events returns the first two unchanged,
 * each with its own id, and that deleting birthday events leaves only the user event.
 */
package com.draratia.database

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

@RunWith(RobolectricTestRunner::class)
class EventDAOTest {

    @Test
    fun eventsReadBackEqualAndBirthdaysAloneAreRemoved() {
        val db = DBHelper.getInstance(RuntimeEnvironment.getApplication())!!.getDB()
        // DBHelper keeps one database per process, so rows from other tests are removed first.
        db.writableDatabase.delete(EventDAO.TABLE, null, null)
        val user = EventEntity.getUserManualEventFrom("Gym", LocalDate.of(2027, 2, 1), null, LocalTime.of(7, 15), null, 3,
            DayOfWeek.MONDAY, DayOfWeek.THURSDAY)
        val birthday = EventEntity.getGoogleBirthdayEventFrom(9, "Ann", LocalDateTime.of(2027, 5, 1, 0, 0))
        val deleted = EventEntity.getHolidayEventFrom(77, "Gone", LocalDate.of(2027, 1, 1), LocalDate.of(2027, 1, 1))
            .apply { is_deleted = true }
        db.eventDAO().insertAll(listOf(user, birthday, deleted))

        val read = db.eventDAO().getNotDeletedEvents()
        // The ids are cleared on copies so the comparison covers every other field, and the next
        // line checks that the two rows were given different ids.
        assertEquals(listOf(user, birthday), read.map { it.copy().apply { event_id = null } })
        assertEquals(2, read.map { it.event_id }.distinct().size)

        // Only the birthday row goes, and the user event remains.
        db.eventDAO().deleteAllGoogleBirthdayEvents()
        assertEquals(listOf("Gym"), db.eventDAO().getNotDeletedEvents().map { it.title })
    }
}
