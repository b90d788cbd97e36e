/*
 * Shows a dialog with two number pickers for choosing a month and a year, and hands the pair to a
 * listener when OK is pressed. The AlertDialog is built in onCreateDialog, but the pickers are
 * looked up and configured only in onStart, after the layout is attached. Their values are written
 * to the saved state, read back in onCreate into selectedMonth and selectedYear, and then applied
 * by onStart in place of the defaults.
 */
package com.draratia.dialog

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.draratia.R
import com.draratia.util.CustomizationHelper
import org.threeten.bp.LocalDate

class MonthPickerDialog : BaseDialogFragment() {
    private var npMonth: NumberPicker? = null
    private var npYear: NumberPicker? = null
    private var mListener: OnClickListener? = null
    private var mDefaultTypeface: Typeface? = null
    private var selectedMonth: Int? = null
    private var selectedYear: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDefaultTypeface = Typeface.create(CustomizationHelper.getFontPref(context), Typeface.NORMAL)

        // Both keys are required, so a month is never restored without its year; otherwise the two
        // fields stay null and the defaults in onStart apply.
        if (savedInstanceState?.containsKey("selectedMonth") == true && savedInstanceState.containsKey("selectedYear") == true) {
            selectedMonth = savedInstanceState.getInt("selectedMonth")
            selectedYear = savedInstanceState.getInt("selectedYear")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return context?.let { ctx ->
            val builder = AlertDialog.Builder(ctx)
                .setView(R.layout.dialog_month_picker)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val month = npMonth?.value
                    val year = npYear?.value

                    // The pickers are read at click time; if either was not found in the layout,
                    // its value is null and the callback is skipped.
                    if (month != null && year != null){
                        mListener?.onSubmit(month, year)
                    }
                }.setNegativeButton(R.string.cancel) { _, _ -> }

            val dialog = builder.create()
            setStyle(STYLE_NO_TITLE, 0)
            return dialog
        } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        val date = LocalDate.now()

        npMonth = dialog?.findViewById(R.id.npMonth)
        // Month values 1 to 12 match LocalDate month numbers; Month.plus(1) wraps December to 1,
        // and the year below is that of the following month.
        npMonth?.minValue = 1
        npMonth?.maxValue = 12
        // Without a saved selection, the following month is preselected
        npMonth?.value = selectedMonth ?: date.month.plus(1).value

        npYear = dialog?.findViewById(R.id.npYear)
        // The lower bound follows the current year, so a current year of Y gives a range of Y - 99
        // to 2099.
        npYear?.minValue = date.year - 99
        npYear?.maxValue = 2099
        npYear?.value = selectedYear ?: date.plusMonths(1).year
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Values are stored only if onStart has already found the pickers; otherwise nothing is
        // saved and the defaults apply after recreation.
        npMonth?.let {
            outState.putInt("selectedMonth", it.value)
        }
        npYear?.let {
            outState.putInt("selectedYear", it.value)
        }
    }

    fun setListener(listener:OnClickListener){
        mListener = listener
    }

    interface OnClickListener {
        fun onSubmit(month: Int, year: Int)
    }

    companion object{
        /**
         * The listener is kept only in a field, so a dialog the system rebuilds from its saved
         * state has none until setListener is called again.
         */
        fun getInstance(listener: OnClickListener) : MonthPickerDialog {
            val dialog = MonthPickerDialog()
            dialog.setListener(listener)
            return dialog
        }
    }
}
