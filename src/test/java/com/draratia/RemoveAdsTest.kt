/*
 * Checks the remove-ads dialog opened from MainActivity. One test checks that the rewarded-ad
 * controls are enabled only when RewardedAd.nextAd holds an ad, and that a watched ad does not
 * enable them again. The other checks that only a purchase with response code OK hides
 * PermissionActivity's consent group. Both tests set static fields on RewardedAd and
 * BillingClient, and those values carry over to later tests in the same process.
 */
package com.draratia

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.draratia.activity.PermissionActivity
import com.google.android.gms.ads.rewarded.RewardedAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoveAdsTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun openRemoveAds(): AlertDialog {
        activity.findViewById<View>(R.id.btnRemoveAds).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The cast fails if the button did not add a fragment tagged "removeAds".
        return (activity.supportFragmentManager.findFragmentByTag("removeAds") as DialogFragment).dialog as AlertDialog
    }

    /**
     * Clicks the option and then the positive button, then idles so the result of the submit is in
     * place before the caller asserts.
     */
    private fun AlertDialog.submit(option: Int) {
        findViewById<View>(option)!!.performClick()
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds a new PermissionActivity on each call, so the visibility it reads reflects whatever
     * state was stored before the call.
     */
    private fun consentGroupVisibility() =
        Robolectric.buildActivity(PermissionActivity::class.java).setup().get().findViewById<View>(R.id.consentGroup).visibility

    @Test
    fun rewardedOptionIsEnabledOnlyWhileAnAdIsLoaded() {
        // With nextAd set to null, opening the dialog shows both rewarded controls disabled.
        RewardedAd.nextAd = null
        val noAd = openRemoveAds()
        assertFalse(noAd.findViewById<View>(R.id.btnRewardedAd)!!.isEnabled)
        assertFalse(noAd.findViewById<View>(R.id.cbRewardedAdChecked)!!.isEnabled)
        // Dismissed so the next open adds a fresh "removeAds" fragment rather than finding this
        // one.
        noAd.dismiss()

        RewardedAd.nextAd = RewardedAd()
        val withAd = openRemoveAds()
        assertTrue(withAd.findViewById<View>(R.id.btnRewardedAd)!!.isEnabled)
        withAd.submit(R.id.btnRewardedAd)

        // The watched ad is used up and the stand-in network has no other.
        assertFalse(openRemoveAds().findViewById<View>(R.id.btnRewardedAd)!!.isEnabled)
    }

    @Test
    fun onlyAPaidSubscriptionHidesTheConsentGroup() {
        val dialog = openRemoveAds()
        dialog.findViewById<View>(R.id.btnBuySubscription)!!.performClick()
        // Clicking the subscription option checks its box before anything is submitted.
        assertTrue(dialog.findViewById<CheckBox>(R.id.cbSubscriptionChecked)!!.isChecked)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This submit runs while the store response code is not OK, so the consent group stays
        // visible.
        assertEquals(View.VISIBLE, consentGroupVisibility())

        BillingClient.storeResponseCode = BillingClient.BillingResponseCode.OK
        try {
            openRemoveAds().submit(R.id.btnBuySubscription)
        } finally {
            // Set back in a finally block because the field is static and would otherwise leak OK
            // into later tests.
            BillingClient.storeResponseCode = BillingClient.BillingResponseCode.USER_CANCELED
        }
        assertEquals(View.GONE, consentGroupVisibility())
    }
}
