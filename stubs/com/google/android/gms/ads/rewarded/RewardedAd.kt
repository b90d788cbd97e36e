/*
 * Stand-in for Google Mobile Ads' rewarded video, which is not served here: only the members that
 * AdmobHelper calls. The stand-in network has no ad to fill a request; a test may hand it one.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RewardItem

class RewardedAd internal constructor() {

    /**
     * Stands in for the video: it is watched to its end at once.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        listener.onUserEarnedReward(RewardItem(1, "reward"))
    }

    companion object {
        /** The ad that the next request is filled with; none unless a test sets one. */
        internal var nextAd: RewardedAd? = null

        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            val ad = nextAd
            nextAd = null
            if (ad != null) callback.onAdLoaded(ad) else callback.onAdFailedToLoad(LoadAdError(3, "No fill"))
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
