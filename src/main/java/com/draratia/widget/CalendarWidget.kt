/*
 * Each update reads the not-deleted events, keeps those starting today and sorts them with
 * EventEntity.getEventTimeComparator. It joins them into lines of time and title and writes the
 * same date and list into every widget id it is given. It then asks AlarmSchedulerService for the
 * widget update alarm. notifyWidgetDataChanged runs the same path by broadcasting
 * ACTION_APPWIDGET_UPDATE for the placed widgets.
 */
package com.draratia.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.draratia.R
import com.draratia.database.DBHelper
import com.draratia.database.EventEntity
import com.draratia.sync.AlarmSchedulerService
import com.draratia.util.CustomizationHelper
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

/**
 * Shows today's date and today's events, and refreshes itself at the next midnight.
 */
class CalendarWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val today = LocalDate.now()
        // Built from the stored pattern; with "hh:mm a", 09:30 shows as "09:30 AM" in English.
        val timeFormatter = DateTimeFormatter.ofPattern(CustomizationHelper.getTimeFormat(context), Locale.getDefault())
        // An event without a time gives a line with its title only; trim removes the leading space
        // the template leaves.
        val events = DBHelper.getInstance(context)?.getDB()?.eventDAO()?.getNotDeletedEvents().orEmpty()
            .filter { it.start_date == today }
            .sortedWith(EventEntity.getEventTimeComparator())
            .joinToString("\n") { "${it.event_time?.format(timeFormatter) ?: ""} ${it.title ?: ""}".trim() }

        for (id in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_calendar)
            views.setTextViewText(R.id.widgetDate, today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.getDefault())))
            // ifEmpty fires only when the joined text is empty. A single event with neither time
            // nor title joins to "" and so also shows the fallback.
            views.setTextViewText(R.id.widgetEvents, events.ifEmpty { context.getString(R.string.no_events) })
            appWidgetManager.updateAppWidget(id, views)
        }
        // Runs after each redraw, so the next midnight refresh is requested again.
        AlarmSchedulerService.startWidgetUpdateAlarm(context)
    }

    companion object {
        /**
         * Redraws every placed widget.
         */
        fun notifyWidgetDataChanged(context: Context) {
            val ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, CalendarWidget::class.java))
            // The explicit component makes only this provider receive the broadcast.
            context.sendBroadcast(Intent(context, CalendarWidget::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            })
        }
    }
}
