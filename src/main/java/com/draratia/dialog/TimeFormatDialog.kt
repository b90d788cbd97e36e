/*
 * Shows a dialog for choosing between a 12-hour pattern, "hh:mm a", and a 24-hour pattern,
 * "HH:mm". onStart runs after the dialog is shown, finds the radio group and checks the button for
 * the saved pattern. The OK handler then reads the group's checked id and saves the matching
 * pattern string through CustomizationHelper.
 */
package com.draratia.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.DialogFragment
import com.draratia.R
import com.draratia.util.CustomizationHelper

class TimeFormatDialog : DialogFragment() {
    /**
     * These views are looked up in onStart; until then the OK handler's null-safe reads save
     * nothing.
     */
    private var mRadioGroup: RadioGroup? = null
    private var rbAmPm: AppCompatRadioButton? = null
    private var rb24h: AppCompatRadioButton? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return context?.let { context ->
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.time))
                .setView(R.layout.dialog_time_format)
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (mRadioGroup?.checkedRadioButtonId == R.id.rb_ampm)
                        // With this pattern, 14:05 shows as 02:05 followed by the locale's PM
                        // marker.
                        CustomizationHelper.setTimeFormat(getContext(), "hh:mm a")
                    else if (mRadioGroup?.checkedRadioButtonId == R.id.rb_24h)
                        CustomizationHelper.setTimeFormat(getContext(), "HH:mm")
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                }
                .create()
        } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        mRadioGroup = dialog?.findViewById(R.id.rg_time_format)
        rbAmPm = dialog?.findViewById(R.id.rb_ampm)
        rb24h = dialog?.findViewById(R.id.rb_24h)

        // Any saved value other than exactly "HH:mm", including none, preselects the AM/PM button.
        if (CustomizationHelper.getTimeFormat(context) == "HH:mm")
            mRadioGroup?.check(R.id.rb_24h)
        else
            mRadioGroup?.check(R.id.rb_ampm)
    }

    companion object {
        fun getInstance() = TimeFormatDialog()
    }
}
