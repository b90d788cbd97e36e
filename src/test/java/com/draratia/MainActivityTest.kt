/*
 * Drives MainActivity under Robolectric, with a fresh activity for each test because JUnit creates
 * a new test instance per test. Most tests click a main-screen button, look up the DialogFragment
 * it shows by its tag, act on that AlertDialog and then check what CustomizationHelper returns or
 * what the activity shows or starts. The helpers idle the main looper after every click, so
 * fragment transactions and posted listener work finish before anything is asserted. The month
 * picker test also recreates the activity while its dialog is open.
 */
package com.draratia

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.draratia.activity.MoreAppsActivity
import com.draratia.dialog.PickSettingsDialog
import com.draratia.sync.BirthdayImportService
import com.draratia.util.CustomizationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * This is a getter rather than a stored value because controller.recreate() swaps in a new
     * activity, and a stored reference would still point at the destroyed one.
     */
    private val activity get() = controller.get()

    /**
     * Runs every task queued on the main looper; DialogFragment.show commits its transaction
     * asynchronously, so findFragmentByTag would return null without this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Clicks a main-screen button and returns the dialog it shows. */
    private fun open(button: Int, tag: String): AlertDialog {
        // The cast on the last line fails if no fragment with this tag was added, which makes a
        // wrong tag or a button that opens nothing fail here.
        activity.findViewById<View>(button).performClick()
        idle()
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        // Idling lets the dialog's button listener and any work it posts finish before the caller
        // asserts on stored settings.
        idle()
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
     * visible positions can be used here.
     */
    private fun AlertDialog.row(position: Int): AppCompatCheckedTextView =
        findViewById<RecyclerView>(R.id.list)!!.findViewHolderForAdapterPosition(position)!!.itemView as AppCompatCheckedTextView

    @Test
    fun themeDialogStoresWhiteAndScreensShowIt() {
        val dialog = open(R.id.btnTheme, "theme")
        dialog.findViewById<View>(R.id.rb_theme_white)!!.performClick()
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        // Choosing the white theme stores 1.
        assertEquals(1, CustomizationHelper.getTheme(activity))

        // A separate MoreAppsActivity is built only after the choice is stored, so its toolbar
        // colour shows that other screens read the saved theme.
        val moreApps = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get()
        val toolbar = moreApps.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(activity.getColor(R.color.toolbar_white), (toolbar.background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun timeFormatDialogStoresTwentyFourHours() {
        val dialog = open(R.id.btnTimeFormat, "timeFormat")
        // The AM/PM option is checked before the user picks anything.
        assertTrue(dialog.findViewById<android.widget.RadioButton>(R.id.rb_ampm)!!.isChecked)
        dialog.findViewById<View>(R.id.rb_24h)!!.performClick()
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("HH:mm", CustomizationHelper.getTimeFormat(activity))
    }

    @Test
    fun alarmSoundDialogStoresTheChosenSoundAndPreselectsIt() {
        // Row 0 of the sound list is expected to store this resource URI.
        val anthem = Uri.parse("android.resource://com.draratia/raw/anthem_id")
        val dialog = open(R.id.btnAlarmSound, "alarmSound")
        assertEquals(activity.getString(R.string.anthem_name), dialog.row(0).text)
        dialog.row(0).performClick()
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(anthem, CustomizationHelper.getAlarmSound(activity))

        // Opening the dialog a second time shows the stored sound already checked.
        assertTrue(open(R.id.btnAlarmSound, "alarmSound").row(0).isChecked)
    }

    @Test
    fun fontDialogStoresTheFontFamily() {
        val dialog = open(R.id.btnFont, "font")
        // Row 0 is checked by default, and picking row 1 stores "serif".
        assertTrue(dialog.row(0).isChecked)
        dialog.row(1).performClick()
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("serif", CustomizationHelper.getFontPref(activity))
    }

    @Test
    fun plainListDialogReportsTheCheckedRow() {
        // Starts at -1 so that a submit which never calls the listener fails the last assertion.
        var reported = -1
        PickSettingsDialog.getInstance(object : PickSettingsDialog.OnClickListener {
            override fun onSubmit(position: Int) {
                reported = position
            }
        }, "Pick", arrayListOf("a", "b", "c"), false).show(activity.supportFragmentManager, "plain")
        // The dialog is shown directly, without a main-screen button, so this idle is needed
        // before its fragment can be found.
        idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("plain") as DialogFragment).dialog as AlertDialog
        assertEquals("c", dialog.row(2).text)
        dialog.row(2).performClick()
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, reported)
    }

    @Test
    fun monthPickerShowsTheChosenMonthAlsoAfterRotation() {
        fun choose(dialog: AlertDialog, month: Int, year: Int) {
            dialog.findViewById<NumberPicker>(R.id.npMonth)!!.value = month
            dialog.findViewById<NumberPicker>(R.id.npYear)!!.value = year
            dialog.click(DialogInterface.BUTTON_POSITIVE)
        }
        // Choosing 3 and 2027 shows "March 2027" in monthText.
        choose(open(R.id.btnMonth, "month"), 3, 2027)
        assertEquals("March 2027", activity.findViewById<TextView>(R.id.monthText).text.toString())

        // The dialog is open when the activity is recreated, so the restored fragment under the
        // same tag must still update the new activity's monthText.
        open(R.id.btnMonth, "month")
        controller.recreate()
        idle()
        choose((activity.supportFragmentManager.findFragmentByTag("month") as DialogFragment).dialog as AlertDialog, 5, 2028)
        assertEquals("May 2028", activity.findViewById<TextView>(R.id.monthText).text.toString())
    }

    @Test
    fun buttonsOpenMoreAppsAndBirthdaySync() {
        activity.findViewById<View>(R.id.btnMoreApps).performClick()
        // nextStartedActivity removes the intent it returns, so later checks only see later
        // starts.
        assertEquals(MoreAppsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        activity.findViewById<View>(R.id.btnSyncBirthdays).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), request.requestedPermissions.toList())
        shadowOf(activity).grantPermissions(Manifest.permission.READ_CALENDAR)
        // The result is delivered by calling the callback directly, using the request code and
        // permissions of the recorded request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val sync = shadowOf(activity).nextStartedService
        assertEquals(BirthdayImportService::class.java.name, sync.component?.className)
        assertEquals("actionSync", sync.action)

        // Removal starts the same service with the "actionUnsync" action.
        activity.findViewById<View>(R.id.btnRemoveBirthdays).performClick()
        assertEquals("actionUnsync", shadowOf(activity).nextStartedService.action)
    }
}
