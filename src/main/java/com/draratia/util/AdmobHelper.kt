package com.draratia.util

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Holds one loaded rewarded video ad at a time.
 */
class AdmobHelper private constructor(context: Context) {

    private var rewardedAd: RewardedAd? = null

    init {
        loadRewardedAd(context)
    }

    private fun loadRewardedAd(context: Context) {
        RewardedAd.load(context, REWARDED_AD_UNIT_ID, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                rewardedAd = null
            }
        })
    }

    /**
     * True only while a loaded ad is held; without one, a new load starts.
     */
    fun isRewardedAdAvailable(context: Context): Boolean {
        if (rewardedAd == null) loadRewardedAd(context)
        return rewardedAd != null
    }

    /**
     * Shows the held ad once; a watched video is stored as a reward.
     */
    fun showRewardedAd(activity: Activity) {
        val ad = rewardedAd ?: return
        rewardedAd = null
        ad.show(activity) { CustomizationHelper.setRewardWatchedStatus(activity, true) }
    }

    companion object {
        private const val REWARDED_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917"

        @Volatile
        private var instance: AdmobHelper? = null

        fun getInstance(context: Context): AdmobHelper? =
            instance ?: synchronized(this) {
                instance ?: AdmobHelper(context.applicationContext).also { instance = it }
            }
    }
}
