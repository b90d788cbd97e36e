/*
 * Checks under Robolectric that the calendar widget shows only today's events, sorted by time and
 * in the set time format. It also checks that the widget redraws after a data-change notice and
 * keeps exactly one alarm at the next local midnight that covers every placed widget. Events go
 * straight into the database, and the shadow AlarmManager is read back.
 */
package com.draratia.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import com.draratia.R
import com.draratia.clearEvents
import com.draratia.database.DBHelper
import com.draratia.userEvent
import com.draratia.util.CustomizationHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId

@RunWith(RobolectricTestRunner::class)
class CalendarWidgetTest {

    @Test
    fun showsTodaysEventsInOrderAndRefreshesAtMidnight() {
        val app = RuntimeEnvironment.getApplication()
        // Starts from an empty event table so only rows inserted here can reach the exact expected
        // text.
        clearEvents(app)
        // With "HH:mm", 7:05 renders as "07:05".
        CustomizationHelper.setTimeFormat(app, "HH:mm")
        val today = LocalDate.now()
        val dao = DBHelper.getInstance(app)!!.getDB().eventDAO()
        dao.insertAll(listOf(
            userEvent("Dinner", today, LocalTime.of(19, 30), null),
            userEvent("Tomorrow", today.plusDays(1), LocalTime.of(8, 0), null)
        ))

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(CalendarWidget::class.java, R.layout.widget_calendar)
        val view = widgets.getViewFor(id)
        assertEquals("19:30 Dinner", view.findViewById<TextView>(R.id.widgetEvents).text.toString())

        dao.insertAll(listOf(userEvent("Breakfast", today, LocalTime.of(7, 5), null)))
        CalendarWidget.notifyWidgetDataChanged(app)
        // Runs the work queued on the main looper so the redraw lands before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("07:05 Breakfast\n19:30 Dinner", view.findViewById<TextView>(R.id.widgetEvents).text.toString())

        val midnight = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val refresh = { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single() }
        // Dividing then multiplying by 1000 drops sub-second milliseconds, e.g. 86400123 becomes
        // 86400000; single() fails if two alarms are pending.
        assertEquals(midnight, refresh().triggerAtTime / 1000 * 1000)

        // A widget placed later is refreshed at midnight too.
        val second = widgets.createWidget(CalendarWidget::class.java, R.layout.widget_calendar)
        // Expects both ids, in placement order, in the alarm's broadcast.
        val refreshed = shadowOf(refresh().operation).savedIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        assertEquals(listOf(id, second), refreshed!!.toList())
    }
}
