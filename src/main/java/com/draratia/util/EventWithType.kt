/*
 * Holds an event's data in mutable fields with defaults, so an instance can be created with no
 * arguments and filled in later.
 */
package com.draratia.util

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

data class EventWithType(
    var iconString: String = "",
    var title: String? = null,
    var event_time: LocalTime? = null,
    var alarm_time: LocalTime? = null,
    var is_user_event: Boolean = false,
    var viewType: Int = 1,
    var originalDate: LocalDate? = null
)
