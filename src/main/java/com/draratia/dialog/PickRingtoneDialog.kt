/*
 * Lists an anthem bundled with the app followed by the device's alarm and ringtone sounds, plays a
 * preview when a row is tapped, and reports the chosen URI and title to a listener on OK. In
 * onCreateDialog, loadRingtones fills mData with titles in display order and mRingtonesMap with
 * title-to-URI entries. It also picks the first selection: either the index saved in
 * onSaveInstanceState or the entry matching the current alarm sound. The RecyclerView gets the
 * adapter in onStart, and previews share one MediaPlayer that is released before each new sound
 * and in onStop.
 */
package com.draratia.dialog

import android.app.Dialog
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draratia.R
import com.draratia.util.CustomizationHelper

class PickRingtoneDialog : BaseDialogFragment() {
    /**
     * Created along with the fragment, so the selection set in onCreateDialog is still held when
     * onStart attaches the adapter, and it is what gets saved.
     */
    private val mAdapter = RingtonesAdapter()
    private var mListRingtones: RecyclerView? = null
    /**
     * Keyed by title, so two sounds with the same title collapse into one entry; the adapter's
     * selection refers to positions in mData.
     */
    private val mRingtonesMap = HashMap<String, Uri>()
    private var mData: ArrayList<String> = ArrayList()
    private var mListener: OnClickListener? = null

    private var mp: MediaPlayer? = null

    interface OnClickListener {
        fun onSubmit(uri: Uri, title: String)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores -1 when no row is selected, which makes onCreateDialog fall back to matching the
        // current alarm sound.
        outState.putInt("selection", mAdapter.selectedIndex)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return context?.let { ctx ->

            val selection = if (savedInstanceState?.containsKey("selection") == true)
                savedInstanceState.getInt("selection")
            else
                -1

            loadRingtones(selection)
            val builder = AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.alarm_sound))
                .setView(R.layout.dialog_settings_picker)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val index = mAdapter.selectedItemIndex
                    // -1 means no row is selected, so OK then does nothing; the URI is looked up
                    // again by the title at that position.
                    if (index > -1){
                        val title = mData[index]
                        val uri = mRingtonesMap[title]
                        uri?.let {
                            mListener?.onSubmit(it, title)
                        }
                    }
                }.setNegativeButton(R.string.cancel) { _, _ -> }

            return builder.create()
        } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        mListRingtones = dialog?.findViewById(R.id.list)
        mListRingtones?.let {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            it.adapter = mAdapter
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops any preview once the dialog is no longer visible, and the next tap then creates a
        // fresh player.
        stopPlaying()
    }

    private fun playSound(uri: Uri) {
        try {
            // Any earlier preview, playing or finished, is stopped and released before a new player
            // replaces it; MediaPlayer.create returns null when the URI cannot be played, hence the
            // safe call.
            if (mp != null) {
                stopPlaying()
            }

            mp = MediaPlayer.create(context, uri)
            mp?.start()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun stopPlaying() {
        try {
            mp?.let {
                it.stop()
                it.release()
                // Clearing the field after release lets playSound create a new player instead of
                // reusing a released one.
                mp = null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun loadRingtones(selection: Int) {
        // Both collections are cleared first, so a rebuilt dialog does not add a second copy of
        // every entry.
        mRingtonesMap.clear()
        mData.clear()

        val uriAlarm = CustomizationHelper.getAlarmSound(context)

        val uriAnthem = Uri.parse("android.resource://com.draratia/raw/anthem_id")
        val titleAnthem = getString(R.string.anthem_name)

        mRingtonesMap[titleAnthem] = uriAnthem
        mData.add(titleAnthem)

        // Stays -1 if the current alarm sound matches no listed entry, which leaves no row
        // checked.
        var indexSelection = -1
        //The anthem is always the first entry
        if(uriAlarm.toString() == uriAnthem.toString()) {
            indexSelection = 0
        }

        val alarmsManager = RingtoneManager(context)
        // The flags are combined with or, so the cursor returns both alarm and ringtone sounds.
        alarmsManager.setType(RingtoneManager.TYPE_ALARM or RingtoneManager.TYPE_RINGTONE)

        val cursor = alarmsManager.cursor

        // Counting starts at 1 because position 0 holds the anthem.
        var index = 1
        while (cursor.moveToNext()) {
            val notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
            // The URI string is the base URI column plus "/" plus the row id, e.g. a base of
            // .../media and an id of 12 give .../media/12; this string is what gets compared with
            // the current alarm sound.
            val notificationUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(
                RingtoneManager.ID_COLUMN_INDEX
            )

            if (notificationTitle != null && notificationUri != null) {
                // A title already in the map, the anthem's included, is skipped without advancing
                // index, so the first sound with a given title is kept.
                if (mRingtonesMap.containsKey(notificationTitle))
                    continue

                val uri = Uri.parse(notificationUri)

                mRingtonesMap[notificationTitle] = uri
                mData.add(notificationTitle)

                // Only the first match counts, since indexSelection is no longer -1 once it has
                // been set.
                if (indexSelection == -1 && uriAlarm != null){
                    if (uriAlarm.toString() == notificationUri) {
                        indexSelection = index
                    }
                }
            }
            index++
        }

        // A selection saved by a recreated dialog takes precedence over the match with the current
        // alarm sound.
        if (selection > -1) {
            mAdapter.setSelection(selection)
        } else {
            mAdapter.setSelection(indexSelection)
        }
    }

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    inner class RingtonesAdapter : RecyclerView.Adapter<RingtonesAdapter.ViewHolder>() {
        /**
         * -1 means no selection; any other value is a position in mData.
         */
        var selectedItemIndex = -1

        val selectedIndex: Int
            get() = selectedItemIndex

        /**
         * Both the old row and the new row are notified, so the old check mark is cleared and the
         * new one is drawn; no notification is sent for -1.
         */
        fun setSelection(index: Int) {
            if (selectedItemIndex > -1) {
                notifyItemChanged(selectedItemIndex)
            }
            selectedItemIndex = index

            if (selectedItemIndex > -1) {
                notifyItemChanged(selectedItemIndex)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(this@PickRingtoneDialog.layoutInflater.inflate(R.layout.setting_item, parent, false))
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mData[holder.adapterPosition])
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var rbRingtone: AppCompatCheckedTextView? = null

            init {
                rbRingtone = itemView.findViewById(R.id.rbSetting)
                rbRingtone?.let {
                    it.setOnClickListener {
                        // The previous row is notified so it rebinds unchecked, while this row is
                        // checked in place without a notify; then the sound for its title is
                        // previewed.
                        if (selectedItemIndex > -1) {
                            notifyItemChanged(selectedItemIndex)
                        }

                        selectedItemIndex = adapterPosition
                        rbRingtone?.isChecked = true
                        val title = mData[adapterPosition]
                        val uri = mRingtonesMap[title]
                        uri?.let { play ->
                            playSound(play)
                        }
                    }
                }
            }

            fun bind(ringtoneName: String) {
                // The checked state is recomputed on each bind because views are recycled between
                // rows.
                rbRingtone?.isChecked = adapterPosition == selectedItemIndex
                rbRingtone?.text = ringtoneName
            }
        }
    }

    companion object {
        /**
         * The listener is set directly on the field, so a dialog the system restores has none and
         * its OK button reports nothing.
         */
        fun getInstance(listener: OnClickListener): PickRingtoneDialog {
            val dialog = PickRingtoneDialog()
            dialog.mListener = listener
            return dialog
        }
    }
}
