/*
 * Reads and writes each setting in the private preferences file "customization". Getters fall back
 * to a default constant when the key is absent or the context is null, and setters save with
 * apply. The theme value is mapped here to a style and a toolbar colour, so screens call
 * getCurrentThemeResId before inflating their views.
 */
package com.draratia.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.content.ContextCompat
import com.draratia.R

/**
 * The app's settings, kept in SharedPreferences. A null context reads the defaults and stores
 * nothing.
 */
object CustomizationHelper {

    /**
     * Changing the file name or a key makes the stored values unreachable, and reads then return
     * the defaults.
     */
    private const val PREFS_NAME = "customization"
    private const val KEY_THEME = "theme"
    private const val KEY_FONT = "font"
    private const val KEY_TIME_FORMAT = "time_format"
    private const val KEY_ALARM_SOUND = "alarm_sound"
    private const val KEY_SUB_STATUS = "sub_status"
    private const val KEY_REWARD_WATCHED = "reward_watched"

    /**
     * Stored as an int; any value other than THEME_WHITE gives the black style and colour.
     */
    const val THEME_BLACK = 0
    const val THEME_WHITE = 1
    const val DEFAULT_FONT = "sans-serif"
    /**
     * A DateTimeFormatter pattern; 14:05 formats as "02:05 PM" in an English locale.
     */
    const val DEFAULT_TIME_FORMAT = "hh:mm a"

    private fun prefs(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getTheme(context: Context?): Int = prefs(context)?.getInt(KEY_THEME, THEME_BLACK) ?: THEME_BLACK

    /**
     * Stores the theme and recreates the given activity, so the theme shows at once.
     */
    fun setTheme(theme: Int, activity: Activity?) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the recreated activity reads the new theme.
        prefs(activity)?.edit()?.putInt(KEY_THEME, theme)?.apply()
        activity?.recreate()
    }

    fun getCurrentThemeResId(context: Context?): Int =
        if (getTheme(context) == THEME_WHITE) R.style.AppTheme_White else R.style.AppTheme_Black

    /**
     * The toolbar colour of the current theme.
     */
    fun getBackgroundColor(context: Context): Int = ContextCompat.getColor(
        context,
        if (getTheme(context) == THEME_WHITE) R.color.toolbar_white else R.color.toolbar_black
    )

    /**
     * A font family name for Typeface.create.
     */
    fun getFontPref(context: Context?): String = prefs(context)?.getString(KEY_FONT, null) ?: DEFAULT_FONT

    fun setFontPref(context: Context?, font: String) {
        // The name is stored as given; MainActivity passes one of its font_families entries.
        prefs(context)?.edit()?.putString(KEY_FONT, font)?.apply()
    }

    /**
     * CalendarWidget uses the result as a DateTimeFormatter pattern, so a stored format must be a
     * valid pattern.
     */
    fun getTimeFormat(context: Context?): String =
        prefs(context)?.getString(KEY_TIME_FORMAT, null) ?: DEFAULT_TIME_FORMAT

    fun setTimeFormat(context: Context?, format: String) {
        prefs(context)?.edit()?.putString(KEY_TIME_FORMAT, format)?.apply()
    }

    /**
     * The stored alarm sound, else the device's default alarm sound.
     */
    fun getAlarmSound(context: Context?): Uri? =
        prefs(context)?.getString(KEY_ALARM_SOUND, null)?.let { Uri.parse(it) }
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

    fun setAlarmSound(context: Context?, uri: Uri) {
        // Stored as the URI's string and turned back with Uri.parse in getAlarmSound.
        prefs(context)?.edit()?.putString(KEY_ALARM_SOUND, uri.toString())?.apply()
    }

    /**
     * True once a subscription purchase has succeeded.
     */
    fun getSubStatus(context: Context?): Boolean = prefs(context)?.getBoolean(KEY_SUB_STATUS, false) ?: false

    fun setSubStatus(context: Context?, value: Boolean) {
        prefs(context)?.edit()?.putBoolean(KEY_SUB_STATUS, value)?.apply()
    }

    fun setRewardWatchedStatus(context: Context?, value: Boolean) {
        // AdmobHelper sets this to true when the user earns the reward of a rewarded video.
        prefs(context)?.edit()?.putBoolean(KEY_REWARD_WATCHED, value)?.apply()
    }
}
