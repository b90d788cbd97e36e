package com.draratia.util

import android.app.Activity
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import javax.inject.Inject

/**
 * Gathers the user's ad consent through the User Messaging Platform.
 */
class ConsentHelper @Inject constructor() {

    interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete()
    }

    /**
     * Updates the consent information, shows the consent form when one is required, then reports
     * completion; an error completes the gathering as well.
     */
    fun requestInfo(activity: Activity, listener: OnConsentGatheringCompleteListener) {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(activity, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                listener.consentGatheringComplete()
            }
        }, {
            listener.consentGatheringComplete()
        })
    }
}
