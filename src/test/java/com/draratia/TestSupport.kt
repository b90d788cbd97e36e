package com.draratia

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.draratia.database.DBHelper
import com.draratia.database.EventDAO
import com.draratia.database.EventEntity
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime

/**
 * Gives this test's application its own WorkManager (with an in-memory database), which runs
 * work on the thread that enqueues it.
 */
fun useFreshWorkManager(context: Context) {
    val config = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor), true))
}

/** Empties the events table, which the process-wide DBHelper keeps from test to test. */
fun clearEvents(context: Context) {
    DBHelper.getInstance(context)!!.getDB().writableDatabase.delete(EventDAO.TABLE, null, null)
}

fun userEvent(title: String, date: LocalDate, time: LocalTime, alarm: LocalTime?) =
    EventEntity.getUserManualEventFrom(title, date, null, time, alarm, 0, null, null)
