/*
 * doWork reads the not-deleted events and keeps those of its kind. It turns each into a due
 * moment, picks the earliest one after now, and sets or cancels an RTC_WAKEUP alarm. The
 * PendingIntent is keyed by the request code, so each subclass's run replaces or cancels only its
 * own alarm. Work is queued as unique work named after the subclass, so a new request takes the
 * place of an earlier one.
 */
package com.draratia.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.draratia.activity.AlarmActivity
import com.draratia.database.DBHelper
import com.draratia.database.EventEntity
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

/**
 * Sets one exact alarm, under its own request code, at the next moment still ahead among the
 * events of its kind (events with or without an alarm, daysBefore days before their start date),
 * or cancels it when none is ahead. The alarm opens AlarmActivity.
 */
abstract class AlarmScheduleWorker(
    context: Context,
    params: WorkerParameters,
    private val requestCode: Int,
    private val withAlarm: Boolean,
    private val daysBefore: Long
) : Worker(context, params) {

    override fun doWork(): Result {
        val now = LocalDateTime.now()
        // A missing database gives an empty list, which leads to the cancel branch. Example with
        // daysBefore 1: an event starting 5 March with alarm 09:00 is due 4 March 09:00. At 4
        // March 10:00 it is dropped as past, and the next event's time is used instead.
        val next = DBHelper.getInstance(applicationContext)?.getDB()?.eventDAO()?.getNotDeletedEvents().orEmpty()
            .filter { it.isAlarmSet() == withAlarm }
            .mapNotNull { event -> dueTime(event)?.let { it to event } }
            .filter { it.first.isAfter(now) }
            .minByOrNull { it.first }

        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (next == null) {
            // Extras do not count when PendingIntents are matched, so this intent with null extras
            // still finds the alarm set earlier under the same request code.
            alarmManager.cancel(pendingIntent(null))
            return Result.success()
        }
        // The local due time becomes epoch milliseconds in the device's current zone.
        val atTime = next.first.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        try {
            // An equal PendingIntent replaces any alarm set with it before, so only one alarm per
            // subclass is pending.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, atTime, pendingIntent(next.second))
        } catch (e: Exception) {
            // Exact alarms may not be permitted; the error is only printed.
            e.printStackTrace()
        }
        // Success is returned even when setExact threw, so WorkManager does not retry the run.
        return Result.success()
    }

    private fun dueTime(event: EventEntity): LocalDateTime? {
        // An event without a start date, or without the time its kind uses, gives null and is left
        // out of the search.
        val date = event.start_date?.minusDays(daysBefore) ?: return null
        val time = (if (withAlarm) event.alarm_time else event.event_time) ?: return null
        return date.atTime(time)
    }

    private fun pendingIntent(event: EventEntity?): PendingIntent {
        val intent = Intent(applicationContext, AlarmActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(AlarmActivity.EXTRA_TITLE, event?.title)
            .putExtra(AlarmActivity.EXTRA_DATE, event?.start_date?.toString())
        // FLAG_UPDATE_CURRENT puts the new title and date into the existing PendingIntent for this
        // request code. FLAG_IMMUTABLE keeps the receiving side from changing its intent.
        return PendingIntent.getActivity(
            applicationContext, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        /**
         * Enqueues the worker as unique work, replacing an earlier request.
         */
        fun enqueue(context: Context, worker: Class<out AlarmScheduleWorker>) {
            // REPLACE cancels a queued or running request of the same name before the new one is
            // queued.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(worker.name, ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(worker))
        }
    }
}

/**
 * Request code 100: the alarm time on the start date itself.
 */
class ScheduleAlarmsWorker(context: Context, params: WorkerParameters) :
    AlarmScheduleWorker(context, params, 100, true, 0) {
    companion object {
        fun enqueueAlarmScheduleRequest(context: Context) = enqueue(context, ScheduleAlarmsWorker::class.java)
    }
}

/**
 * Request code 101: the alarm time one day before the start date.
 */
class ScheduleRemindAlarmsWorker(context: Context, params: WorkerParameters) :
    AlarmScheduleWorker(context, params, 101, true, 1) {
    companion object {
        fun enqueueAlarmScheduleRequest(context: Context) = enqueue(context, ScheduleRemindAlarmsWorker::class.java)
    }
}

/**
 * Request code 102: the event time on the start date, for events without an alarm.
 */
class ScheduleNoAlarmEventsWorker(context: Context, params: WorkerParameters) :
    AlarmScheduleWorker(context, params, 102, false, 0) {
    companion object {
        fun enqueueAlarmScheduleRequest(context: Context) = enqueue(context, ScheduleNoAlarmEventsWorker::class.java)
    }
}

/**
 * Request code 103: the alarm time two days before the start date.
 */
class Schedule2DaysRemindAlarmsWorker(context: Context, params: WorkerParameters) :
    AlarmScheduleWorker(context, params, 103, true, 2) {
    companion object {
        fun enqueueAlarmScheduleRequest(context: Context) = enqueue(context, Schedule2DaysRemindAlarmsWorker::class.java)
    }
}

/**
 * Request code 104: the alarm time seven days before the start date.
 */
class Schedule7DaysRemindAlarmsWorker(context: Context, params: WorkerParameters) :
    AlarmScheduleWorker(context, params, 104, true, 7) {
    companion object {
        fun enqueueAlarmScheduleRequest(context: Context) = enqueue(context, Schedule7DaysRemindAlarmsWorker::class.java)
    }
}

/**
 * Request code 105: the alarm time thirty days before the start date.
 */
class Schedule30DaysRemindAlarmsWorker(context: Context, params: WorkerParameters) :
    AlarmScheduleWorker(context, params, 105, true, 30) {
    companion object {
        fun enqueueAlarmScheduleRequest(context: Context) = enqueue(context, Schedule30DaysRemindAlarmsWorker::class.java)
    }
}
