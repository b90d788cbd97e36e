package com.draratia.util

import android.content.res.Resources
import kotlin.math.roundToInt

object FormatUtils {

    /**
     * Converts density-independent pixels to pixels by the display's density.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
