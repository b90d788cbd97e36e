package com.draratia.util

import android.provider.CalendarContract

object Constants {

    /**
     * Read by index in BirthdayImportService: 0 the calendar id, 3 the account type.
     */
    val CALENDAR_PROJECTION = arrayOf(
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CalendarContract.Calendars.ACCOUNT_TYPE
    )

    /**
     * Read by index in BirthdayImportService: id, title, start, end, all-day, has-alarm and the
     * original (recurring) event id.
     */
    val EVENT_PROJECTION = arrayOf(
        CalendarContract.Events._ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.HAS_ALARM,
        CalendarContract.Events.ORIGINAL_ID
    )
}
