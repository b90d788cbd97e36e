/*
 * Models a calendar event and converts it between several sources: Google calendar and birthday
 * entries, holiday records from a JSON model, manual user input and rows of a text backup. The
 * factory methods in the companion object fill the many constructor fields with defaults for each
 * source. getRecurringEventsFrom expands one event into dated single-day copies that share a
 * random repeat id. getBackupArray and getColumnNames write a row in one fixed column order, and
 * from(line) reads that same order back through lenient date and time parsers.
 * getEventTimeComparator orders events by start date and then by alarm or event time.
 */
package com.draratia.database

import com.draratia.web.EventGsonModel
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.Month
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.format.DateTimeParseException
import org.threeten.bp.temporal.ChronoUnit
import org.threeten.bp.temporal.TemporalAdjusters
import java.util.Comparator
import java.util.Locale
import java.util.UUID
import kotlin.math.min

/**
 * Every field is mutable, and getRecurringEventsFrom changes fields both on the event it is given
 * and on its copies. A Google or birthday id of 0 counts the same as null in isGoogleEvent and
 * isBirthdayEvent. is_user_event and the two biweekly weekdays are not part of the backup row.
 */
data class EventEntity(var event_id : Long?,
                       var title : String?,
                       var start_date : LocalDate?,
                       var end_date : LocalDate?,
                       var admin_event : Boolean,
                       var event_time : LocalTime?,
                       var alarm_time : LocalTime?,
                       var alarm_repeat_position : Int,
                       var google_event_id : Int?,
                       var google_reminder_id : Int?,
                       var birthday_event_id : Int?,
                       var birthday_reminder_id : Int?,
                       var is_original_event : Boolean,
                       var repeat_event_id : String?,
                       var is_user_event : Boolean,
                       var biWeeklyFirstDay : DayOfWeek?,
                       var biWeeklySecondDay : DayOfWeek?,
                       var is_deleted : Boolean) {

    /**
     * Builds a multi-line text of the id, title, dates and times only; the linked calendar ids and
     * the flags are left out.
     */
    fun print(): String {
        return "id: $event_id\ntitle: $title\nstartDate: $start_date\nEnd date: $end_date\nEvent time: $event_time\nAlarm Time: $alarm_time"
    }

    /**
     * An id of 0 counts as absent, so events from getGoogleBirthdayEventFrom pass only when their
     * calendar id is nonzero.
     */
    fun isBirthdayEvent() : Boolean {
        return birthday_event_id != null && birthday_event_id != 0
    }

    /**
     * Zero is treated like null, which keeps birthday entries, built with Google ids of 0, from
     * counting as Google events.
     */
    fun isGoogleEvent() : Boolean {
        return google_event_id != null && google_event_id != 0
    }

    /**
     * Passes every field to a new instance. The field types are immutable values or primitives, so
     * setting start_date or end_date on the copy leaves the source unchanged;
     * getRecurringEventsFrom depends on this.
     */
    fun copy(): EventEntity {
        return EventEntity(event_id, title, start_date, end_date, admin_event, event_time, alarm_time,
                alarm_repeat_position, google_event_id, google_reminder_id, birthday_event_id, birthday_reminder_id,
                is_original_event, repeat_event_id, is_user_event, biWeeklyFirstDay, biWeeklySecondDay, is_deleted)
    }

    fun getAlarmTime(): LocalTime? {
        return alarm_time
    }

    fun isAlarmSet() : Boolean {
        return alarm_time != null
    }

    fun isHolidayEvent() : Boolean {
        return admin_event
    }

    /**
     * A non-null id comes from getRecurringEventsFrom or from column 13 of a backup row read by
     * from(line).
     */
    fun isRecurring() : Boolean {
        return repeat_event_id != null
    }

    fun isUserEvent() : Boolean {
        return is_user_event
    }



    /**
     * Writes 15 columns in the order of getColumnNames, which is the order from(line) reads back.
     * Null dates, times and ids become empty strings, which from(line) reads back as null. Times
     * use a 12-hour clock with a US marker, so 14:05 is written as 02:05 PM, the first pattern
     * parseTimeFromText tries. A null event_id is written as the text null, which from(line)
     * cannot turn into a Long, so that row reads back as null.
     */
    fun getBackupArray() : Array<String> {
        val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val hourMinuteFormatter = DateTimeFormatter.ofPattern("hh:mm a")
        return arrayOf(
                this.event_id.toString(),
                this.title ?: "",
                this.start_date?.format(dateFormatter) ?: "",
                this.end_date?.format(dateFormatter) ?: "",
                this.admin_event.toString(),
                this.event_time?.format(hourMinuteFormatter.withLocale(Locale.US)) ?: "",
                this.alarm_time?.format(hourMinuteFormatter.withLocale(Locale.US)) ?: "",
                this.alarm_repeat_position.toString(),
                this.google_event_id?.toString() ?: "",
                this.google_reminder_id?.toString() ?: "",
                this.birthday_event_id?.toString() ?: "",
                this.birthday_reminder_id?.toString() ?: "",
                this.is_original_event.toString(),
                this.repeat_event_id ?: "",
                this.is_deleted.toString())
    }

    companion object {

        const val TAG = "EventEntity"


        /**
         * Google entries get the calendar id as both google_event_id and google_reminder_id, and
         * they never repeat. Only the date part of startDateTime is used, as both start and end
         * date, so the event always covers a single day.
         */
        fun getGoogleCalendarEventFrom(calendarId: Int,
                                       title: String?,
                                       startDateTime: LocalDateTime,
                                       isAllDay: Boolean,
                                       hasAlarm: Boolean): EventEntity {
            val startDate = LocalDate.of(startDateTime.year, startDateTime.monthValue, startDateTime.dayOfMonth)
            val endDate = startDate
            // All-day entries get midnight. Others keep hour and minute with seconds dropped, e.g.
            // 14:37:50 becomes 14:37.
            val event_time = if (isAllDay) {
                LocalTime.of(0, 0, 0)
            } else LocalTime.of(startDateTime.hour, startDateTime.minute, 0)

            // Without an alarm the reminder falls back to 08:00; with one it fires at the event
            // time itself.
            val alarm_time = if (!hasAlarm) {
                LocalTime.of(8, 0, 0) // 08:00
            } else event_time


            return EventEntity(null, title,
                    startDate, endDate,
                    false,
                    event_time, alarm_time,
                    0, // repeat position = doesn't repeat
                    calendarId, calendarId, null,
                    null,
                    false, null, // repeat event id,
                    false,  // is_user_event
                    null, null, false) // is deleted
        }

        /**
         * Birthday entries carry the calendar id in the birthday fields and 0 in the Google
         * fields, so isBirthdayEvent is true for a nonzero id and isGoogleEvent is false. They
         * start at midnight with a 09:00 reminder.
         */
        fun getGoogleBirthdayEventFrom(calendarId: Int,
                                       title: String,
                                       startDateTime: LocalDateTime): EventEntity {
            val startDate = LocalDate.of(startDateTime.year, startDateTime.monthValue, startDateTime.dayOfMonth)
            val endDate = startDate
            val event_time = LocalTime.of(0, 0, 0)
            val reminder_time = LocalTime.of(9, 0, 0)
            return EventEntity(null, title,
                    startDate, endDate,
                    false, event_time,
                    reminder_time,
                    0, // repeat position
                    0, 0,
                    calendarId, calendarId,
                    false, null, // repeat event id
                    false, // is_user_event
                    null, null,
                    false) // is deleted
        }


        /**
         * Holiday events keep the id given by the caller and are marked admin_event, which
         * isHolidayEvent reports. They are also marked original, with a midnight start and an
         * 08:01 alarm.
         */
        fun getHolidayEventFrom(uid: Long, title: String, startDate: LocalDate, endDate: LocalDate) : EventEntity {
            val eventTime = LocalTime.of(0,0) // 12 AM
            val alarmTime = LocalTime.of(8, 1)
            return EventEntity(uid, title, startDate, endDate, true,
                    eventTime, alarmTime, 0, null, null,
                    null, null, true, null,
                    false, null, null, false)
        }

        /**
         * Marks the event as user-made and original, with no id yet. A missing end date falls back
         * to the start date, making a single-day event. alarm_repeat_mode becomes
         * alarm_repeat_position, which getRecurringEventsFrom later reads.
         */
        fun getUserManualEventFrom(title: String,
                                   startDate: LocalDate?, endDate: LocalDate?,
                                   eventTime: LocalTime, alarm_time: LocalTime?,
                                   alarm_repeat_mode: Int, biWeeklyFirstDay: DayOfWeek?, biWeeklySecondDay: DayOfWeek?) : EventEntity {
            val endDateToPut = endDate ?: startDate

            return EventEntity(null, title, startDate, endDateToPut, false,
                    eventTime, alarm_time, alarm_repeat_mode, null, null,
                    null, null, true, null,
                    true, biWeeklyFirstDay, biWeeklySecondDay, false)
        }

        /**
         * Expands an event by alarm_repeat_position into single-day copies whose end date equals
         * their start date. Every mode except the single-day case of 0 first stores one fresh
         * random UUID in repeat_event_id of the given event, so all copies share it. The given
         * event is changed in place, and in mode 3 its start_date is moved too. Any position not
         * listed yields an empty list.
         */
        fun getRecurringEventsFrom(event: EventEntity) : ArrayList<EventEntity> {

            val alarmRepeatPosition = event.alarm_repeat_position

            var repeatingEvents = ArrayList<EventEntity>()
            val recurring_id = UUID.randomUUID().toString()
            when (alarmRepeatPosition) {
                0 -> {

                    // up to 366 repeating days

                    // count number of days between start and end date
                    val countDays = event.run { start_date?.until(end_date, ChronoUnit.DAYS) ?: 0L }

                    // A zero or negative span returns the given event itself, not a copy, and
                    // leaves its repeat id untouched.
                    if (countDays > 0) {
                        // multi days event to repeat
                        event.repeat_event_id = recurring_id // set repeating id
                        // The loop runs from 0 through maxDays inclusive, giving maxDays plus one
                        // copies. For example, a start on the 1st and an end on the 3rd gives
                        // countDays 2 and three copies dated the 1st, 2nd and 3rd.
                        val maxDays = min(countDays.toInt(), 366)
                        for (day_index in 0..maxDays) {
                            val duplicatedEvent = event.copy()
                            duplicatedEvent.apply {
                                start_date = event.start_date?.plusDays(day_index.toLong())
                                end_date = start_date
                            }
                            repeatingEvents.add(duplicatedEvent)
                        }

                    } else {
                        // single day event to repeat
                        repeatingEvents.add(event)
                    }

                }
                1 -> {

                    // 1 year repeating days
                    event.apply { repeat_event_id = recurring_id }
                    // Makes 366 consecutive days, the first on the start date itself.
                    repeat(366) {
                        val duplicatedEvent = event.copy()
                        duplicatedEvent.apply {
                            start_date = event.start_date?.plusDays(it.toLong())
                            end_date = start_date
                        }
                        repeatingEvents.add(duplicatedEvent)
                    }
                }
                2 -> {

                    // 2 years repeating weeks
                    event.apply { repeat_event_id = recurring_id }
                    // Makes 104 weekly copies, each seven days after the previous, the first on
                    // the start date.
                    repeat(104) {
                        val duplicatedEvent = event.copy()
                        duplicatedEvent.apply {
                            start_date = event.start_date?.plusWeeks(it.toLong())
                            end_date = start_date
                        }
                        repeatingEvents.add(duplicatedEvent)
                    }

                }
                4 -> {

                    // 52 repeats, every second week
                    event.apply { repeat_event_id = recurring_id }
                    // Adding it weeks twice gives twice it weeks. So copy 3 lands six weeks after
                    // the start and the last copy, index 51, lands 102 weeks after it.
                    repeat(52) {
                        val duplicatedEvent = event.copy()
                        duplicatedEvent.apply {
                            start_date = event.start_date?.plusWeeks(it.toLong())?.plusWeeks(it.toLong())
                            end_date = start_date
                        }
                        repeatingEvents.add(duplicatedEvent)

                    }

                }
                3 -> {
                    // 2 years repeating on two weekdays
                    event.apply { repeat_event_id = recurring_id }

                    // TemporalAdjusters.next always moves strictly forward. A start on a Monday
                    // with biWeeklyFirstDay Monday therefore gives the following Monday, never the
                    // start date itself.
                    val initialFirstDayDate = event.start_date?.with(TemporalAdjusters.next(event.biWeeklyFirstDay))
                    val initialSecondDayDate = event.start_date?.with(TemporalAdjusters.next(event.biWeeklySecondDay))

                    // adding all first day of the week dates
                    event.apply { start_date = initialFirstDayDate }
                    // Each copy's date is derived from event.start_date, so event must already
                    // hold the first weekday's date here. With 104 copies for each weekday there
                    // are 208 in all, with the first-weekday dates before the second-weekday
                    // dates.
                    repeat(104) {
                        val duplicatedEvent = event.copy()
                        duplicatedEvent.apply {
                            start_date = event.start_date?.plusWeeks(it.toLong())
                            end_date = start_date
                        }
                        repeatingEvents.add(duplicatedEvent)
                    }

                    // adding all second day of the week dates
                    event.apply { start_date = initialSecondDayDate }
                    // Works as above, starting from the second weekday. Afterwards the given event
                    // keeps the second weekday's first date as its start_date.
                    repeat(104) {
                        val duplicatedEvent = event.copy()
                        duplicatedEvent.apply {
                            start_date = event.start_date?.plusWeeks(it.toLong())
                            end_date = start_date
                        }
                        repeatingEvents.add(duplicatedEvent)
                    }
                }
                5 -> {
                    // 3 years repeating months
                    event.apply { repeat_event_id = recurring_id }
                    // plusMonths clamps to the month's last valid day, so a start on the 31st
                    // gives the 30th in 30-day months and the 28th or 29th in February. Each copy
                    // is offset from the original start, so later 31-day months return to the
                    // 31st.
                    repeat(36) {
                        val duplicatedEvent = event.copy()
                        duplicatedEvent.apply {
                            start_date = event.start_date?.plusMonths(it.toLong())
                            end_date = start_date
                        }
                        repeatingEvents.add(duplicatedEvent)
                    }
                }
                6 -> {
                    // 10 years repeating
                    event.apply { repeat_event_id = recurring_id }
                    repeat(10) {
                        val duplicatedEvent = event.copy()
                        duplicatedEvent.apply {
                            // plusYears moves a 29 February start to 28 February in non-leap
                            // years.
                            start_date = event.start_date?.plusYears(it.toLong())
                            end_date = start_date
                        }
                        repeatingEvents.add(duplicatedEvent)
                    }
                }
            }

            return repeatingEvents
        }


        /**
         * Accepts only English three-letter month abbreviations, ignoring case and surrounding
         * spaces. Anything else, such as the full name March, gives null.
         */
        private fun getMonth(name: String): Month? {
            return when (name.trim().lowercase(Locale.US)) {
                "jan" -> Month.JANUARY
                "feb" -> Month.FEBRUARY
                "mar" -> Month.MARCH
                "apr" -> Month.APRIL
                "may" -> Month.MAY
                "jun" -> Month.JUNE
                "jul" -> Month.JULY
                "aug" -> Month.AUGUST
                "sep" -> Month.SEPTEMBER
                "oct" -> Month.OCTOBER
                "nov" -> Month.NOVEMBER
                "dec" -> Month.DECEMBER
                else -> null
            }
        }

        /**
         * Tries three US-locale, case-insensitive patterns in turn, each only after the previous
         * one threw. The first is a two-digit 12-hour time with marker (02:05 PM, the form
         * getBackupArray writes), then a 24-hour time (14:05), then a single-digit 12-hour time
         * (2:05 pm). An empty string returns null at the first step without any exception. If all
         * three fail, the last error is printed and null is returned.
         */
        private fun parseTimeFromText(text: String) : LocalTime? {
            val dtf2 = DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("hh:mm a").toFormatter(Locale.US)
            val dtf3 = DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("H:mm").toFormatter(Locale.US)
            val dtf4 = DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("h:mm a").toFormatter(Locale.US)

            var localTime: LocalTime? = null

            try {
                localTime = if (text != "") LocalTime.parse(text, dtf2) else null
            } catch (pe: DateTimeParseException) {
                try {
                    localTime = if (text != "") LocalTime.parse(text, dtf3) else null
                } catch (pe: DateTimeParseException) {
                    try {
                        localTime = if (text != "") LocalTime.parse(text, dtf4) else null
                    } catch (pe: DateTimeParseException) {
                        pe.printStackTrace()
                    }
                }
            }
            return localTime
        }

        /**
         * First reads the yyyy-MM-dd form that getBackupArray writes. Other text is taken as a
         * space-separated date like the example below, with month, day and year read from words 1,
         * 2 and 5. Empty text returns null.
         */
        private fun parseDateFromText(text: String) : LocalDate? {
            val dtf1 = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
            val dtf2 = DateTimeFormatter.ofPattern("EEE MMM d hh:mm:ss zzz yyyy", Locale.US)
            val dtf3 = DateTimeFormatter.ofPattern("EEE MMM dd hh:mm:ss zzz yyyy", Locale.US)

            var localDate: LocalDate? = null
            try {
                localDate = if (text != "") LocalDate.parse(text, dtf1) else null
            } catch (pe: DateTimeParseException) {


                // With fewer than six words, the index access throws out of this method instead of
                // returning null, and from(line) catches it. A day that does not exist in the
                // month, such as 31 with Apr, also throws from LocalDate.of.
                val words = text.trim().split(" ")

                // example: words -> Thu May 23 17:32:31 IST 2019, words[5] = 2019
                val month = getMonth(words[1].trim())
                val date = words[2].trim().toIntOrNull()
                val year = words[5].trim().toIntOrNull()
                if (month != null && date != null && year != null) {
                    localDate = LocalDate.of(year, month, date)
                }

                // The two pattern fallbacks run only when the word-based reading found no known
                // month or no numeric day or year. The single-digit day pattern is tried before
                // the two-digit one.
                if (localDate == null) {
                    localDate = try {
                        if (text != "") LocalDate.parse(text, dtf2) else null
                    } catch (pe: DateTimeParseException) {
                        try {
                            if (text != "") LocalDate.parse(text, dtf3) else null
                        } catch (pe: DateTimeParseException) {
                            pe.printStackTrace()
                            null
                        }
                    }
                }
            }
            return localDate
        }

        /**
         * Reads a row in the getBackupArray column order. Column 14 may be absent, as in a
         * 14-column row, and then is_deleted defaults to false. Restored events are always marked
         * as user events with no biweekly weekdays. Any exception, such as an empty or non-numeric
         * id or repeat position or a row shorter than 14 columns, is printed and yields null.
         */
        fun from(line: Array<String>) : EventEntity? {
            return try {
                val id = line[0].toLong(10)
                val title = line[1]
                val startDate = parseDateFromText(line[2])
                val endDate =  parseDateFromText(line[3])
                // String.toBoolean gives true only for true in any letter case; anything else,
                // including empty text, reads as false.
                val adminEvent =  line[4].toBoolean()
                val eventTime =  parseTimeFromText(line[5])
                val alarmTime =  parseTimeFromText(line[6])
                val alarmRepeatPosition =  line[7].toInt(10)
                val googleEventId =  line[8].toIntOrNull(10)
                val googleReminderId =  line[9].toIntOrNull(10)
                val birthdayEventId =  line[10].toIntOrNull(10)
                val birthdayReminderId =  line[11].toIntOrNull(10)
                val isOriginalEvent =  line[12].toBoolean()
                val repeatEventId =  if (line[13] != "") line[13] else null
                val isDeleted =  line.getOrNull(14)?.toBoolean() ?: false

                // Rows whose start date, end date or event time could not be parsed give null; the
                // alarm time may be missing.
                if (title != null && startDate != null && endDate != null && eventTime != null) {
                    EventEntity(id, title, startDate, endDate,
                            adminEvent, eventTime, alarmTime,
                            alarmRepeatPosition, googleEventId, googleReminderId,
                            birthdayEventId, birthdayReminderId, isOriginalEvent,
                            repeatEventId, true, null, null, isDeleted)
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }


        /**
         * Header for backup rows: the same 15 columns in the order getBackupArray writes and
         * from(line) reads, so a column added to one must be added to all three.
         */
        fun getColumnNames(): Array<String> {

            return arrayOf("id", "title", "startDate", "endDate",
                    "adminEvent", "eventTime", "alarmTime",
                    "alarmRepeatPosition", "googleEventId", "googleReminderId",
                    "birthdayEventId", "birthdayReminderId",
                    "isOriginalEvent", "repeatEventId", "is_deleted")
        }

        /**
         * Turns a JSON holiday record into a holiday event through getHolidayEventFrom, keeping
         * its id. A record lacking the id, the title or either date gives null. Dates must be
         * yyyy-MM-dd; otherwise LocalDate.parse throws out of this method.
         */
        fun from(gsonEvent: EventGsonModel): EventEntity? {
            val id = gsonEvent.id
            val title = gsonEvent.title
            val startDate = gsonEvent.start_date
            val endDate = gsonEvent.end_date
            if (id != null && title != null && startDate != null && endDate != null) {

                val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

                val startDateParsed = LocalDate.parse(startDate, dateFormatter)
                val endDateParsed = LocalDate.parse(endDate, dateFormatter)

                return getHolidayEventFrom(id, title, startDateParsed, endDateParsed)
            }
            return null
        }

        /**
         * Orders events by start date first. On the same date it orders by alarm time, falling
         * back to event time, taken as an instant in the system time zone with seconds ignored.
         */
        fun getEventTimeComparator(): Comparator<EventEntity> {

            return object : Comparator<EventEntity> {
                override fun compare(o1: EventEntity?, o2: EventEntity?): Int {

                    // null entries sort first
                    if (o1 == null || o2 == null) {
                        return if (o1 == null && o2 == null) 0 else if (o1 == null) -1 else 1
                    }

                    // An o1 with no start date compares as equal by date, and then yields 0 below
                    // because date1 is null.
                    val dates = o1.start_date?.compareTo(o2.start_date) ?: 0
                    if(dates == 0) {
                        val firstTime = o1.alarm_time ?: o1.event_time
                        val secondTime = o2.alarm_time ?: o2.event_time
                        if(firstTime != null && secondTime != null)  {
                            val date1: LocalDateTime? = o1.start_date?.atTime(firstTime.hour, firstTime.minute, 0)
                            val date2: LocalDateTime? = o2.start_date?.atTime(secondTime.hour, secondTime.minute, 0)
                            // Both values lie on the same date, so the millisecond difference
                            // stays far inside the Int range. For example, 09:00 against 08:00
                            // gives 3,600,000, placing o2 first. A pair with no time on one side
                            // compares as 0.
                            return if (date1 != null && date2 != null) {
                                (ZonedDateTime.of(date1, ZoneId.systemDefault()).toInstant().toEpochMilli()
                                        - ZonedDateTime.of(date2, ZoneId.systemDefault()).toInstant().toEpochMilli()).toInt()
                            } else 0
                        } else {
                            return 0
                        }
                    } else {
                        return dates
                    }
                }
            }
        }

    }
}
