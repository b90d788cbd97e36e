/*
 * Checks PermissionActivity's switches and its finish button. Finishing without consent shows a
 * toast and starts nothing, and after the consent switch is turned on, finishing starts
 * MainActivity. The overlay switch first shows an explanation dialog and then opens the overlay
 * settings, while declining leads to a second dialog. The notification switch first requests
 * POST_NOTIFICATIONS and, once the rationale flag is set, opens the app's notification settings.
 * The helpers read ShadowDialog.getLatestDialog(), so each check refers to the most recently shown
 * dialog.
 */
package com.draratia.activity

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.draratia.App
import com.draratia.MainActivity
import com.draratia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {

    private val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()

    /**
     * Unchecks first because setting a CompoundButton to the state it already has does not call
     * its change listener, so this always produces an off-to-on change.
     */
    private fun switchOn(id: Int) {
        activity.findViewById<SwitchCompat>(id).isChecked = false
        activity.findViewById<SwitchCompat>(id).isChecked = true
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives the string "null" when the dialog has no message view, so a missing message fails the
     * assertion instead of throwing.
     */
    private fun latestDialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text.toString()

    private fun clickLatestDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun finishNeedsConsentGatheredThroughTheInjectedHelper() {
        activity.findViewById<TextView>(R.id.finishButton).performClick()
        assertEquals(activity.getString(R.string.error_consent_message), ShadowToast.getTextOfLatestToast())
        // Nothing is started until consent has been given.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Clears earlier logs so the count below covers only this consent gathering.
        ShadowLog.clear()
        switchOn(R.id.consentSwitch)
        // PermissionActivity's consent listener logs once gathering completes.
        assertEquals(1, ShadowLog.getLogsForTag("").size)

        activity.findViewById<TextView>(R.id.finishButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun overlaySwitchExplainsThenOpensOverlaySettings() {
        // App keeps this flag statically, so it is reset before the test relies on it being unset.
        App.setDisplayOverAppsPermissionFlowWasLaunched(false)
        switchOn(R.id.topOverlaySwitch)
        assertEquals(activity.getString(R.string.over_other_apps_permission), latestDialogMessage())
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.draratia", settings.dataString)
        // Launching the settings flow sets the flag on App.
        assertTrue(App.isDisplayOverAppsPermissionFlowLaunched)

        // The flag is now set, and this time declining the first dialog shows a second one with
        // the dismissed-alarm message, whose positive button still opens the overlay settings.
        switchOn(R.id.topOverlaySwitch)
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(activity.getString(R.string.message_on_dismissed_alarm), latestDialogMessage())
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun notificationSwitchAsksForPermissionThenOpensSettingsOnceDenied() {
        switchOn(R.id.notificationSwitch)
        // The first switch-on asks only for the notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // With the rationale flag set, switching on again opens the system notification settings
        // instead of asking once more.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        switchOn(R.id.notificationSwitch)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        // The package is passed in the extra that the notification settings screen reads.
        assertEquals("com.draratia", settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }
}
