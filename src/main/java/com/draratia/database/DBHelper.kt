/*
 * Keeps a single EventsDatabase per process behind a double-checked lock, and defines the events
 * table that EventDAO reads and writes. The database is built on the application context, so it
 * does not keep alive the activity or service that asked first.
 */
package com.draratia.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * One per process: holds the app's events database.
 */
class DBHelper private constructor(context: Context) {

    private val database = EventsDatabase(context.applicationContext)

    fun getDB(): EventsDatabase = database

    companion object {
        @Volatile
        private var instance: DBHelper? = null

        /**
         * The volatile field is read first without a lock. Only when it is null does the
         * synchronized block check again and build, so threads racing on the first call still
         * share one instance.
         */
        fun getInstance(context: Context): DBHelper? =
            instance ?: synchronized(this) {
                instance ?: DBHelper(context).also { instance = it }
            }
    }
}

/**
 * The events table holds every EventEntity field: dates and times as ISO text, weekdays by their
 * value, booleans as 0 or 1.
 */
class EventsDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    /**
     * Built with its helper; it reaches the database only through this helper's readable and
     * writable accessors.
     */
    private val eventDAO = EventDAO(this)

    fun eventDAO(): EventDAO = eventDAO

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when events.db does not exist yet. The column names must match those EventDAO
        // writes and reads by name.
        db.execSQL(
            "CREATE TABLE ${EventDAO.TABLE} (" +
                "event_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, start_date TEXT, end_date TEXT, " +
                "admin_event INTEGER NOT NULL, event_time TEXT, alarm_time TEXT, " +
                "alarm_repeat_position INTEGER NOT NULL, google_event_id INTEGER, google_reminder_id INTEGER, " +
                "birthday_event_id INTEGER, birthday_reminder_id INTEGER, is_original_event INTEGER NOT NULL, " +
                "repeat_event_id TEXT, is_user_event INTEGER NOT NULL, bi_weekly_first_day INTEGER, " +
                "bi_weekly_second_day INTEGER, is_deleted INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        const val DATABASE_NAME = "events.db"
    }
}
