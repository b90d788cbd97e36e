/*
 * Declares callbacks that a class implements to be told when a customization setting changes, with
 * most of them passing the new value as the argument.
 */
package com.draratia.util

import android.net.Uri
import org.threeten.bp.DayOfWeek

interface CustomizationListener {
    fun onBackgroundColorChanged(color: Int)
    fun onTextColorChanged(color: Int)
    fun onFirstWeekDayChanged(firstWeekDay: DayOfWeek)
    fun onBackgroundImageChanged(imageUri: Uri)
    fun onEventColorChanged(color: Int)
    fun onShowWeekNumberChanged(show: Boolean)
    fun onTextFontChanged(font: String)
    fun onSubStatusChanged(value: Boolean)
    /**
     * This callback and the last two take no argument, so the call itself does not carry the new
     * setting.
     */
    fun onTimeFormatChanged()
    fun onRewardWatchedStatusChanged(value: Boolean)
    fun onAdmobPrefsChanged()
    fun onThemeChanged()
}
