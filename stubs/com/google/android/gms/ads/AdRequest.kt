/*
 * Stand-in for Google Mobile Ads, which is not served here: only the members that AdmobHelper
 * calls. See rewarded/RewardedAd.kt.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

class RewardItem(val amount: Int, val type: String)
