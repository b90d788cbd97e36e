/*
 * Shows a list of strings as single-choice rows inside an AlertDialog with OK and Cancel, and
 * reports the chosen position through OnClickListener.onSubmit. The AlertDialog is built in
 * onCreateDialog; the RecyclerView is found and given the adapter in onStart; the adapter keeps
 * the checked row. In font mode each row is drawn in the typeface named by its entry, OK only
 * records the choice, and onDismiss reports it. In the other mode OK reports the checked row at
 * once. Only the title, the mode and the two indices go into the saved-state bundle.
 */
package com.draratia.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draratia.R

class PickSettingsDialog : BaseDialogFragment() {

    private var mList: RecyclerView? = null
    private var mTitle: String? = null
    private var mData: ArrayList<String>? = null
    private var mListener: OnClickListener? = null
    /**
     * Confirmed choice in font mode, set only by OK; -1 until then.
     */
    private var selectedIndex = -1
    /**
     * Created once with the fragment, so its check outlives the RecyclerView that onStart
     * rebuilds.
     */
    private val mAdapter = SettingsAdapter()
    private var isFonts: Boolean = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (mTitle != null) {
            outState.putString("title", mTitle)
        }

        outState.putBoolean("isFonts", isFonts)
        // Saves the adapter's current check, so an unconfirmed tap survives recreation, and
        // selectedIndex, the confirmed choice, apart from it.
        outState.putInt("selection", mAdapter.getSelectedItemIndex())
        outState.putInt("selectedIndex", selectedIndex)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // When context is null the block is skipped and the plain dialog from super is returned.
        context?.also { ctx ->
            if (savedInstanceState != null) {
                // in reference to the dialog title
                if (savedInstanceState.containsKey("title")) {
                    mTitle = savedInstanceState.getString("title")
                }
                if (savedInstanceState.containsKey("isFonts")) {
                    isFonts = savedInstanceState.getBoolean("isFonts")
                }
                if (savedInstanceState.containsKey("selection")) {
                    // Read under the "selection" check because onSaveInstanceState always writes
                    // both keys together.
                    selectedIndex = savedInstanceState.getInt("selectedIndex", -1)
                    // Restores the confirmed result and the visible check.
                    val index = savedInstanceState.getInt("selection")

                    mAdapter.setSelectedItemIndex(index)
                }
            }

            // prepare AlertDialog
            return AlertDialog.Builder(ctx)
                .setTitle(mTitle)
                .setView(R.layout.dialog_settings_picker).setPositiveButton(R.string.ok) { dialog, which ->
                    if (isFonts) {
                        selectedIndex = mAdapter.getSelectedItemIndex()
                    } else {
                        // getSelectedEntry is null when nothing is checked or there is no data, so
                        // Cancel-like OK presses send no callback.
                        if (mAdapter.getSelectedEntry() != null) {
                            mListener?.onSubmit(mAdapter.getSelectedItemIndex())
                        }
                    }
                }.setNegativeButton(R.string.cancel) { dialog, which -> }
                .create()

        }
        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * Dismissal by either button calls onSubmit in font mode. selectedIndex holds the last OK
     * choice, the restored OK choice, or -1.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if (isFonts) {
            mListener?.onSubmit(selectedIndex)
        }
    }

    override fun onStart() {
        super.onStart()

        // The setView layout exists only once super.onStart() has shown the dialog, so the lookup
        // cannot move to onCreateDialog.
        mList = dialog?.findViewById(R.id.list)
        mList?.also {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        mList?.adapter = mAdapter
    }

    /**
     * Sets only the visible check; in font mode selectedIndex stays -1 until OK is pressed.
     */
    fun setSelectedItem(index: Int) {
        mAdapter.setSelectedItemIndex(index)
    }

    fun setData(array: ArrayList<String>) {
        mData = array
    }

    inner class SettingsAdapter : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {
        // position of the checked item, -1 when nothing is checked
        private var selectedItemIndex = -1

        fun getSelectedItemIndex(): Int {
            return selectedItemIndex
        }

        fun setSelectedItemIndex(index: Int) {
            selectedItemIndex = index
        }

        fun getSelectedEntry(): String? {
            // Any negative index counts as no selection.
            if (mData == null || selectedItemIndex <= -1) return null

            return mData!![selectedItemIndex]
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var rbSetting: AppCompatCheckedTextView? = null

            init {
                rbSetting = itemView.findViewById(R.id.rbSetting)

                // sets listener to radio button
                rbSetting?.setOnClickListener {
                    // Updates old selected item
                    if (selectedItemIndex > -1) {
                        // Rebinds the old row later, when selectedItemIndex already holds the new
                        // position, so bind clears its check; for example with row 2 checked,
                        // tapping row 5 unchecks 2 and checks 5.
                        notifyItemChanged(selectedItemIndex)
                    }

                    // Update new selected item
                    selectedItemIndex = adapterPosition
                    // The tapped row is checked directly instead of waiting for a rebind.
                    rbSetting?.isChecked = true
                }
            }

            fun bind(entry: String) {
                // Recycled views keep their old checked state, so it is reset from
                // selectedItemIndex on every bind.
                rbSetting?.isChecked = adapterPosition == selectedItemIndex

                if (isFonts) {
                    mData?.also {
                        // The entry is passed as a font family name; the row text is then a
                        // numbered label, not the entry.
                        val typeface = Typeface.create(it[adapterPosition], Typeface.NORMAL)
                        typeface?.also { font ->
                            rbSetting?.typeface = font
                        }

                    }

                    // Label is 1-based: position 0 shows the style string followed by 1.
                    rbSetting?.text = "${getString(R.string.style)} ${adapterPosition + 1}"
                } else {
                    rbSetting?.text = entry
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.setting_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            // No rows while data is unset.
            return mData?.size ?: 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            mData?.also {
                holder.bind(it[holder.adapterPosition])
            }
        }
    }

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    interface OnClickListener {
        fun onSubmit(position: Int)
    }

    companion object {
        /**
         * Fields are set directly, and the title is applied when onCreateDialog builds the dialog.
         */
        fun getInstance(listener: OnClickListener, title: String, array: ArrayList<String>, isFonts: Boolean): PickSettingsDialog {
            val dialog = PickSettingsDialog()
            dialog.mListener = listener
            dialog.mTitle = title
            dialog.mData = array
            dialog.isFonts = isFonts
            return dialog
        }
    }
}
