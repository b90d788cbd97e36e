/*
 * Holds helpers for refreshing reminder alarms and the calendar widget, kept in the companion
 * object of a bound Service class. startService does not start a Service. It enqueues schedule
 * requests on six worker classes and tells the widget its data changed. startWidgetUpdateAlarm
 * sets one exact wake-up alarm for the next local midnight. That alarm broadcasts an
 * APPWIDGET_UPDATE to every placed CalendarWidget.
 */
package com.draratia.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.draratia.widget.CalendarWidget
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import java.util.Date

class AlarmSchedulerService : Service() {

    companion object {
        const val TAG = "AlarmSchedulerService"

        /**
         * The call sites use this after events in the database change, so alarms and the widget
         * are rebuilt from the new data.
         */
        fun startService(context: Context) {
            ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(context)
            ScheduleRemindAlarmsWorker.enqueueAlarmScheduleRequest(context)
            ScheduleNoAlarmEventsWorker.enqueueAlarmScheduleRequest(context)
            Schedule2DaysRemindAlarmsWorker.enqueueAlarmScheduleRequest(context)
            Schedule7DaysRemindAlarmsWorker.enqueueAlarmScheduleRequest(context)
            Schedule30DaysRemindAlarmsWorker.enqueueAlarmScheduleRequest(context)
            Log.d("BootReceiver", "update widget")
            CalendarWidget.notifyWidgetDataChanged(context)
        }

        fun startWidgetUpdateAlarm(context: Context) {
            Log.d("BootReceiver", "startWidgetUpdateAlarm")
            // Lists the ids of every placed CalendarWidget; this is an empty array when none are
            // placed.
            val ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, CalendarWidget::class.java))

            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?)?.let { alarmManager ->
                val intent = Intent(context, CalendarWidget::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
                // Request code 888 and this intent identify the alarm. cancel() below matches on
                // them, so repeated calls replace the pending update instead of adding another;
                // FLAG_UPDATE_CURRENT gives it the current widget ids.
                val pendingIntent = PendingIntent.getBroadcast(
                    context, 888, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Midnight at the start of tomorrow in the device zone. A call at 23:59 fires
                // about a minute later, and a call at 00:01 fires almost a day later.
                val atTime = LocalDateTime.now().plusDays(1)
                    .withHour(0).withMinute(0).withSecond(0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                // The cancel runs before setExact, so if setExact throws, the old update is gone
                // and no new one is set; the exception is only printed.
                alarmManager.cancel(pendingIntent)
                try {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, atTime, pendingIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.d("BootReceiver", "Widget update set to ${Date(atTime)}")
            }

        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }

}
