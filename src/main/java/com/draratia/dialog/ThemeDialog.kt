/*
 * Shows a dialog for choosing between a black and a white theme, and saves the choice through
 * CustomizationHelper when OK is pressed. onCreateDialog builds the AlertDialog, but the radio
 * buttons can only be found in onStart, after the dialog has been shown and its layout inflated.
 * onStart stores them in two fields, checks the one matching the saved theme, makes the two
 * buttons exclude each other and sets the window width. The OK handler later reads those same
 * fields, so it depends on onStart having run first.
 */
package com.draratia.dialog

import android.app.Dialog
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.DialogFragment
import com.draratia.R
import com.draratia.util.CustomizationHelper
import kotlin.math.min

class ThemeDialog : DialogFragment() {

    /**
     * Both buttons stay null until onStart finds them in the shown dialog; every use is null-safe.
     */
    private var rbBlack: AppCompatRadioButton? = null
    private var rbWhite: AppCompatRadioButton? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return context?.let { context ->
            // theme 0 = black, 1 = white
            val alertDialog = AlertDialog.Builder(context)
                .setTitle("")
                .setView(R.layout.dialog_theme)
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (rbBlack?.isChecked == true)
                        // Nothing is saved when neither button is checked.
                        CustomizationHelper.setTheme(CustomizationHelper.THEME_BLACK, activity)
                    else if (rbWhite?.isChecked == true)
                        CustomizationHelper.setTheme(CustomizationHelper.THEME_WHITE, activity)
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                }
                .create()

            setStyle(STYLE_NO_TITLE, 0)
            // The feature request must come before the dialog installs its content, which
            // AlertDialog does only when it is first shown, so calling it right after create() is
            // still in time.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            alertDialog
        } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // super.onStart() shows the dialog, so its views exist only after that call.
        rbBlack = dialog?.findViewById(R.id.rb_theme_black)
        rbWhite = dialog?.findViewById(R.id.rb_theme_white)

        // A stored value equal to neither constant leaves both buttons unchecked.
        CustomizationHelper.getTheme(activity).let {
            rbBlack?.isChecked = it == CustomizationHelper.THEME_BLACK
            rbWhite?.isChecked = it == CustomizationHelper.THEME_WHITE
        }

        // Each click unchecks the other button, so at most one theme is selected when OK reads
        // them.
        rbBlack?.setOnClickListener {
            if (rbBlack?.isChecked == true) {
                rbBlack?.isChecked = true
                rbWhite?.isChecked = false
            }
        }
        rbWhite?.setOnClickListener {
            if (rbWhite?.isChecked == true) {
                rbWhite?.isChecked = true
                rbBlack?.isChecked = false
            }
        }

        val width = getDialogWidth()
        // The height follows the content, and the width comes from getDialogWidth().
        dialog?.window?.setLayout(width, WRAP_CONTENT)
    }

    /**
     * Converts 240 dp to pixels and caps the result at the display width. With density 3.0 that is
     * 720 px, which is kept on a 1080 px screen but capped to 600 on a 600 px screen.
     */
    private fun getDialogWidth(): Int {
        val display = dialog?.window?.windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)
        val density = outMetrics.density
        val dialogWidth = (240 * density).toInt()
        val rect = Rect()
        display?.getRectSize(rect)
        val dialogMaxWidth = rect.width()
        return min(dialogWidth, dialogMaxWidth)
    }

    companion object {
        fun getInstance() = ThemeDialog()
    }

}
