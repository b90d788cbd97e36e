/*
 * Plain JVM tests of EventEntity with no Android runtime. They cover the factories and the default
 * times they set, the expansion of one event into recurring copies for each repeat position,
 * backup rows written and parsed in both directions, and building a holiday from a web model. The
 * last test checks the comparator used to order events by date and time. Most user events come
 * from one helper starting on 31 January 2027, with an event time of 10:00 and an alarm at 9:30.
 */
package com.draratia.database

import com.draratia.web.EventGsonModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

class EventEntityTest {

    private val start = LocalDate.of(2027, 1, 31) // a Sunday

    /**
     * The position argument chooses the repeat pattern, and first and second name the weekdays
     * used by position 3.
     */
    private fun userEvent(position: Int, end: LocalDate? = null, first: DayOfWeek? = null, second: DayOfWeek? = null) =
        EventEntity.getUserManualEventFrom("Meeting", start, end, LocalTime.of(10, 0), LocalTime.of(9, 30), position, first, second)

    @Test
    fun factoriesMarkTheirKind() {
        val allDay = EventEntity.getGoogleCalendarEventFrom(5, "Trip", LocalDateTime.of(2027, 3, 2, 14, 45), true, false)
        // An all-day calendar event gets midnight as its event time and an 8:00 alarm.
        assertEquals(LocalTime.MIDNIGHT, allDay.event_time)
        assertEquals(LocalTime.of(8, 0), allDay.alarm_time)
        assertTrue(allDay.isGoogleEvent())
        val timed = EventEntity.getGoogleCalendarEventFrom(5, "Call", LocalDateTime.of(2027, 3, 2, 14, 45), false, true)
        // With the last flag true, the alarm falls at the event's own start time, 14:45.
        assertEquals(LocalTime.of(14, 45), timed.alarm_time)

        val birthday = EventEntity.getGoogleBirthdayEventFrom(7, "Ann", LocalDateTime.of(2027, 5, 1, 0, 0))
        assertTrue(birthday.isBirthdayEvent())
        assertFalse(birthday.isGoogleEvent())
        // A birthday counts as a birthday event, not a Google event, and gets a 9:00 alarm.
        assertEquals(LocalTime.of(9, 0), birthday.alarm_time)

        assertTrue(EventEntity.getHolidayEventFrom(1, "Holiday", start, start).isHolidayEvent())
        val user = userEvent(0)
        assertTrue(user.isUserEvent())
        // A user event with no end date ends on its start date.
        assertEquals(start, user.end_date)
    }

    @Test
    fun recurringCopiesForEachRepeatPosition() {
        // A three-day event becomes three one-day copies that share one repeat_event_id.
        val multiDay = EventEntity.getRecurringEventsFrom(userEvent(0, start.plusDays(2)))
        assertEquals(listOf(start, start.plusDays(1), start.plusDays(2)), multiDay.map { it.start_date })
        assertTrue(multiDay.all { it.end_date == it.start_date && it.repeat_event_id == multiDay[0].repeat_event_id && it.isRecurring() })
        // With no end date and position 0 there is no repeat, so only the event itself is
        // returned.
        assertEquals(1, EventEntity.getRecurringEventsFrom(userEvent(0)).size)

        fun dates(position: Int, first: DayOfWeek? = null, second: DayOfWeek? = null) =
            EventEntity.getRecurringEventsFrom(userEvent(position, null, first, second)).map { it.start_date!! }

        val daily = dates(1)
        // Daily gives 366 dates, from the start through start + 365 days.
        assertEquals(366, daily.size)
        assertEquals(start.plusDays(365), daily.last())
        val weekly = dates(2)
        // Weekly gives 104 dates, which is two years of weeks.
        assertEquals(104, weekly.size)
        assertEquals(start.plusWeeks(1), weekly[1])
        // Sunday and Wednesday each give 104 dates; all the Sundays come first, starting one week
        // after the Sunday start, and index 104 is 3 February, the first Wednesday.
        val twoDays = dates(3, DayOfWeek.SUNDAY, DayOfWeek.WEDNESDAY)
        assertEquals(208, twoDays.size)
        assertEquals(start.plusWeeks(1), twoDays[0])
        assertEquals(LocalDate.of(2027, 2, 3), twoDays[104])
        val everySecondWeek = dates(4)
        // Every second week gives 52 dates, two weeks apart.
        assertEquals(52, everySecondWeek.size)
        assertEquals(start.plusWeeks(2), everySecondWeek[1])
        val monthly = dates(5)
        assertEquals(36, monthly.size)
        // Monthly gives 36 dates: 31 January, then 28 February, then 31 March. Each date comes
        // from the start date and not from the previous one, or March would be the 28th.
        assertEquals(listOf(LocalDate.of(2027, 2, 28), LocalDate.of(2027, 3, 31)), monthly.subList(1, 3))
        val yearly = dates(6)
        assertEquals(10, yearly.size)
        // Yearly gives 10 dates, the last nine years after the start.
        assertEquals(start.plusYears(9), yearly.last())
        // Position 7 yields no dates.
        assertTrue(dates(7).isEmpty())
    }

    @Test
    fun backupRowRestoresTheEvent() {
        val event = EventEntity.getGoogleBirthdayEventFrom(7, "Ann", LocalDateTime.of(2027, 5, 1, 0, 0))
            .apply { event_id = 12; alarm_time = LocalTime.of(14, 5); is_deleted = true }
        val row = event.getBackupArray()
        assertEquals(EventEntity.getColumnNames().size, row.size)
        // Column 6 holds the alarm time in 12-hour form, so 14:05 is written "02:05 PM".
        assertEquals("02:05 PM", row[6])
        // Restoring gives back every field, including id and deleted flag, except that
        // is_user_event comes back true.
        assertEquals(event.copy().apply { is_user_event = true }, EventEntity.from(row))
    }

    @Test
    fun backupRowParsingAcceptsOldFormsAndRefusesBadRows() {
        // Column 2 holds a date in this older text form. The parsed result below takes its date,
        // 23 May 2019, its event time from column 5, and a null alarm from the empty column 6.
        val row = arrayOf("3", "Old", "Thu May 23 17:32:31 IST 2019", "2019-05-23", "false", "14:05", "", "0", "", "", "", "", "true", "")
        val restored = EventEntity.from(row)!!
        assertEquals(LocalDate.of(2019, 5, 23), restored.start_date)
        assertEquals(LocalTime.of(14, 5), restored.event_time)
        assertNull(restored.alarm_time)
        assertFalse(restored.is_deleted)

        // A row cut to five columns is refused; requireNoNulls turns the copy back into a non-null
        // array.
        assertNull(EventEntity.from(row.copyOf(5).requireNoNulls()))
        // The next three rows are refused for an unreadable date, an empty event time and a
        // non-numeric id.
        assertNull(EventEntity.from(row.clone().apply { this[2] = "someday" }))
        assertNull(EventEntity.from(row.clone().apply { this[5] = "" }))
        assertNull(EventEntity.from(row.clone().apply { this[0] = "x" }))
    }

    @Test
    fun holidayFromWebModel() {
        val model = EventGsonModel().apply { id = 4; title = "New Year"; start_date = "2027-01-01"; end_date = "2027-01-02" }
        val holiday = EventEntity.from(model)!!
        assertTrue(holiday.isHolidayEvent())
        assertEquals(LocalDate.of(2027, 1, 2), holiday.end_date)
        // A holiday from the web model keeps its end date and gets an 8:01 alarm.
        assertEquals(LocalTime.of(8, 1), holiday.alarm_time)
        // A model without a title gives no event.
        assertNull(EventEntity.from(EventGsonModel().apply { id = 4; start_date = "2027-01-01"; end_date = "2027-01-01" }))
    }

    @Test
    fun comparatorOrdersByDateThenAlarmOrEventTime() {
        // With no alarm time, this event is ordered by its 18:00 event time.
        val late = userEvent(0).apply { title = "late"; alarm_time = null; event_time = LocalTime.of(18, 0) }
        val early = userEvent(0).apply { title = "early"; alarm_time = LocalTime.of(7, 0) }
        val nextDay = userEvent(0).apply { title = "nextDay"; start_date = start.plusDays(1); alarm_time = LocalTime.of(1, 0) }
        @Suppress("UNCHECKED_CAST")
        val comparator = EventEntity.getEventTimeComparator() as Comparator<EventEntity?>
        // The comparator puts null first, then orders by date, then by alarm time or else event
        // time, so 7:00 comes before 18:00 and the next day's 1:00 comes last.
        val sorted = listOf(nextDay, late, null, early).sortedWith(comparator)
        assertEquals(listOf(null, "early", "late", "nextDay"), sorted.map { it?.title })
    }
}
