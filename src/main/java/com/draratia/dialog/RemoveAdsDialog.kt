/*
 * Offers two remove-ads options, a subscription row and a rewarded video row, each toggling its
 * own checkbox inside an AlertDialog. onStart finds the views, enables the video option only when
 * AdmobHelper reports a rewarded ad, and wires the toggles. OK passes both checkbox states to
 * OnClickListener.onSubmit; Cancel does nothing.
 */
package com.draratia.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.draratia.R
import com.draratia.util.AdmobHelper

class RemoveAdsDialog : BaseDialogFragment() {

    private var btnBuySub: View? = null
    private var btnWatchVideoAd: View? = null
    private var cbSubChecked: CheckBox? = null
    private var cbRewardedAdChecked: CheckBox? = null
    private var mListener: OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // When context is null the plain dialog from super is returned.
        context?.also { ctx ->
            // prepare AlertDialog
            val dialog = AlertDialog.Builder(ctx).setView(R.layout.dialog_remove_ads).setPositiveButton(R.string.ok) { dialog, which ->
                    mListener?.onSubmit(cbSubChecked?.isChecked == true, cbRewardedAdChecked?.isChecked == true)
                }.setNegativeButton(R.string.cancel) {
                    dialog, which ->
                    /* cancel */
                }.create()

            // hide the dialog title
            setStyle(STYLE_NO_TITLE, 0)

            return dialog
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        // Looked up after super.onStart() has shown the dialog, when the setView layout is
        // inflated.
        btnBuySub = dialog?.findViewById(R.id.btnBuySubscription)
        btnWatchVideoAd = dialog?.findViewById(R.id.btnRewardedAd)
        cbSubChecked = dialog?.findViewById(R.id.cbSubscriptionChecked)
        cbRewardedAdChecked = dialog?.findViewById(R.id.cbRewardedAdChecked)

        // False when context is null or AdmobHelper.getInstance gives null; otherwise the helper's
        // own answer.
        val isRewardedAdAvailable = if (context != null) AdmobHelper.getInstance(context!!)?.isRewardedAdAvailable(context!!) ?: false else false

        // enable watch video ad option if an ad is available
        btnWatchVideoAd?.isEnabled = isRewardedAdAvailable
        // Disabling both the row and the box stops taps on either, so the video flag stays as the
        // layout set it.
        cbRewardedAdChecked?.isEnabled = isRewardedAdAvailable

        // set listeners
        btnBuySub?.setOnClickListener {
            // toggles the subscription checkbox
            cbSubChecked?.also {
                // Each tap flips the box: unchecked becomes checked, checked becomes unchecked.
                it.isChecked = it.isChecked.not()
            }
        }

        btnWatchVideoAd?.setOnClickListener {
            // toggles the video ad checkbox
            cbRewardedAdChecked?.also {
                it.isChecked = it.isChecked.not()
            }
        }
    }

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    interface OnClickListener {
        /**
         * A checkbox that was not found counts as false.
         */
        fun onSubmit(removeAds: Boolean, watchVideoAd: Boolean)
    }

    companion object {
        fun getInstance(listener: OnClickListener): RemoveAdsDialog {
            val dialog = RemoveAdsDialog()
            dialog.mListener = listener

            return dialog
        }
    }
}
