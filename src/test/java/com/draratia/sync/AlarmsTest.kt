/*
 * Schedules alarms from events stored in the process-wide database and reads them back from
 * Robolectric's AlarmManager shadow. Before each test, setUp installs a WorkManager that runs work
 * on the enqueuing thread and empties the events table. The first test checks which trigger times
 * AlarmSchedulerService sets for a mix of future, past and deleted events. The second opens
 * AlarmActivity from the intent of the latest alarm, checks that a short swipe leaves it open and
 * a long one finishes it, and checks that the finish queues ScheduleNoAlarmEventsWorker, which
 * then runs to success.
 */
package com.draratia.sync

import android.app.AlarmManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.draratia.R
import com.draratia.activity.AlarmActivity
import com.draratia.clearEvents
import com.draratia.database.DBHelper
import com.draratia.useFreshWorkManager
import com.draratia.userEvent
import com.draratia.util.SwipeButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()
    /**
     * A getter, so each read sees the alarms scheduled up to that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Converts a local date and time to epoch millis in the default zone, the same form as the
     * alarms' trigger times.
     */
    private fun millis(date: LocalDate, time: LocalTime) =
        LocalDateTime.of(date, time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before
    fun setUp() {
        // Work must run synchronously here, because the tests check its results right after a
        // looper idle.
        useFreshWorkManager(app)
        clearEvents(app)
    }

    @Test
    fun startServiceSetsTheNextAlarmOfEachKind() {
        val exam = today.plusDays(40)
        val nineThirty = LocalTime.of(9, 30)
        DBHelper.getInstance(app)!!.getDB().eventDAO().insertAll(listOf(
            userEvent("Exam", exam, LocalTime.of(10, 0), nineThirty),
            userEvent("Later", today.plusDays(60), LocalTime.of(10, 0), nineThirty),
            userEvent("Walk", today.plusDays(5), LocalTime.of(18, 0), null),
            userEvent("Past", today.minusDays(2), LocalTime.of(10, 0), nineThirty),
            userEvent("Deleted", today.plusDays(3), LocalTime.of(10, 0), nineThirty).apply { is_deleted = true }
        ))

        AlarmSchedulerService.startService(app)
        shadowOf(Looper.getMainLooper()).idle()

        // Exam is the nearest future event with an alarm time that is not deleted, and it gets
        // 9:30 alarms on its day and 1, 2, 7 and 30 days before. Walk has no alarm time, so it
        // gets one alarm at its 18:00 event time. Later, Past and Deleted get none.
        val expected = listOf(0L, 1, 2, 7, 30).map { millis(exam.minusDays(it), nineThirty) } +
            millis(today.plusDays(5), LocalTime.of(18, 0))
        // Both lists are sorted, so the order in which alarms were set does not matter.
        assertEquals(expected.sorted(), alarms.map { it.triggerAtTime }.sorted())
    }

    @Test
    fun dueAlarmOpensAScreenThatASwipeDismisses() {
        DBHelper.getInstance(app)!!.getDB().eventDAO()
            .insertAll(listOf(userEvent("Exam", today.plusDays(40), LocalTime.of(10, 0), LocalTime.of(9, 30))))
        ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(app)
        shadowOf(Looper.getMainLooper()).idle()
        // The latest trigger is Exam's own day, the reminder with zero days before.
        val due = alarms.maxByOrNull { it.triggerAtTime }!!

        // The activity is started with the intent saved in the alarm's PendingIntent, as it would
        // be when the alarm fires.
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(due.operation).savedIntent).setup().visible().get()
        assertEquals("Exam", screen.findViewById<TextView>(R.id.alarmTitle).text)
        assertEquals(today.plusDays(40).toString(), screen.findViewById<TextView>(R.id.alarmDate).text)

        val swipe = screen.findViewById<SwipeButton>(R.id.swipeButton)
        val now = SystemClock.uptimeMillis()
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Releasing at 40% of the width leaves the screen open.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, swipe.width * 0.4f, 10f, 0))
        // Waits one second of looper time so that delayed work started by the release can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(!screen.isFinishing)

        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Releasing at 80% of the width dismisses the screen.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, swipe.width * 0.8f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen.isFinishing)
        // Finishing queued one unique work named after ScheduleNoAlarmEventsWorker, and the
        // synchronous WorkManager has already run it to success.
        val rescheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ScheduleNoAlarmEventsWorker::class.java.name).get()
        assertEquals(WorkInfo.State.SUCCEEDED, rescheduled.single().state)
    }
}
