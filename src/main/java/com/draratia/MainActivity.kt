/*
 * Builds the main screen: onCreate applies the stored theme, loads the font names from resources,
 * styles the toolbar and wires each button to a dialog, another activity, the birthday service or
 * a purchase. Each dialog reports back through a listener object held in a field. Dialogs are
 * shown under fixed tags, and onCreate looks those tags up again so that a dialog the system
 * recreated gets its listener back. Font and month choices update the toolbar and the month label
 * at once. The sound and the subscription go to CustomizationHelper, and the rewarded ad goes
 * through AdmobHelper.
 */
package com.draratia

import android.Manifest
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.draratia.activity.BaseActivity
import com.draratia.activity.MoreAppsActivity
import com.draratia.dialog.MonthPickerDialog
import com.draratia.dialog.PickRingtoneDialog
import com.draratia.dialog.PickSettingsDialog
import com.draratia.dialog.RemoveAdsDialog
import com.draratia.dialog.ThemeDialog
import com.draratia.dialog.TimeFormatDialog
import com.draratia.sync.BirthdayImportService
import com.draratia.util.AdmobHelper
import com.draratia.util.CustomizationHelper
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

/**
 * The main screen: a button for each setting, dialog and part of the app.
 */
class MainActivity : BaseActivity() {

    /**
     * Set in onCreate; updateToolbarFont walks its child views, so a font change before this is
     * found changes nothing.
     */
    private var mToolbar: Toolbar? = null
    /**
     * Shows the month picked in MonthPickerDialog; stays null until onCreate finds it.
     */
    private var monthText: TextView? = null
    /**
     * Font family names from R.array.font_families. The font dialog's positions index into this
     * list, so it must be filled before that dialog is shown.
     */
    private val fonts = ArrayList<String>()

    /**
     * Registered while the activity is constructed, as the Activity Result API requires before the
     * activity starts. Only a granted READ_CALENDAR starts the birthday import; a refusal does
     * nothing.
     */
    private val calendarPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) BirthdayImportService.startSync(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the inflated views take the stored theme.
        setTheme(CustomizationHelper.getCurrentThemeResId(this))
        setContentView(R.layout.activity_main)
        fonts.addAll(resources.getStringArray(R.array.font_families))

        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        mToolbar?.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        // Runs after setSupportActionBar, so the toolbar already holds its text views.
        updateToolbarFont()
        monthText = findViewById(R.id.monthText)

        findViewById<TextView>(R.id.btnMoreApps).setOnClickListener { MoreAppsActivity.startActivity(this) }
        findViewById<TextView>(R.id.btnTheme).setOnClickListener {
            ThemeDialog.getInstance().show(supportFragmentManager, "theme")
        }
        findViewById<TextView>(R.id.btnTimeFormat).setOnClickListener {
            TimeFormatDialog.getInstance().show(supportFragmentManager, "timeFormat")
        }
        findViewById<TextView>(R.id.btnAlarmSound).setOnClickListener { showAlarmSoundDialog() }
        findViewById<TextView>(R.id.btnFont).setOnClickListener { showFontDialog() }
        findViewById<TextView>(R.id.btnMonth).setOnClickListener { showMonthDialog() }
        findViewById<TextView>(R.id.btnRemoveAds).setOnClickListener { showRemoveAdsDialog() }
        findViewById<TextView>(R.id.btnSyncBirthdays).setOnClickListener {
            // The click only asks for permission; the sync starts from the calendarPermission
            // callback.
            calendarPermission.launch(Manifest.permission.READ_CALENDAR)
        }
        findViewById<TextView>(R.id.btnRemoveBirthdays).setOnClickListener { BirthdayImportService.startUnsync(this) }

        // A dialog that a rotation brought back has lost its listener: hand it again.
        (supportFragmentManager.findFragmentByTag("alarmSound") as? PickRingtoneDialog)?.setListener(alarmSoundListener)
        (supportFragmentManager.findFragmentByTag("font") as? PickSettingsDialog)?.setListener(fontListener)
        (supportFragmentManager.findFragmentByTag("month") as? MonthPickerDialog)?.setListener(monthListener)
        (supportFragmentManager.findFragmentByTag("removeAds") as? RemoveAdsDialog)?.setListener(removeAdsListener)
    }

    private fun updateToolbarFont() {
        // Typeface.create takes a family name, so the stored font string works directly.
        val typeface = Typeface.create(CustomizationHelper.getFontPref(this), Typeface.NORMAL)
        mToolbar?.let {
            for (i in 0 until it.childCount) {
                (it.getChildAt(i) as? TextView)?.typeface = typeface
            }
        }
    }

    private val alarmSoundListener = object : PickRingtoneDialog.OnClickListener {
        override fun onSubmit(uri: Uri, title: String) {
            CustomizationHelper.setAlarmSound(this@MainActivity, uri)
        }
    }

    private fun showAlarmSoundDialog() {
        PickRingtoneDialog.getInstance(alarmSoundListener).show(supportFragmentManager, "alarmSound")
    }

    private val fontListener = object : PickSettingsDialog.OnClickListener {
        override fun onSubmit(position: Int) {
            // Guards against a position outside the list, such as -1, so fonts[position] cannot
            // throw.
            if (position in fonts.indices) {
                CustomizationHelper.setFontPref(this@MainActivity, fonts[position])
                updateToolbarFont()
            }
        }
    }

    private fun showFontDialog() {
        val dialog = PickSettingsDialog.getInstance(fontListener, getString(R.string.font), fonts, true)
        // indexOf gives -1 when the stored font is not among fonts, and then the dialog gets -1 as
        // its selection.
        dialog.setSelectedItem(fonts.indexOf(CustomizationHelper.getFontPref(this)))
        dialog.show(supportFragmentManager, "font")
    }

    private val monthListener = object : MonthPickerDialog.OnClickListener {
        override fun onSubmit(month: Int, year: Int) {
            // YearMonth.of takes month 1 to 12 and throws outside that range. For example, month 3
            // and year 2024 format as "March 2024" in an English locale.
            monthText?.text = YearMonth.of(year, month).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))
        }
    }

    private fun showMonthDialog() {
        MonthPickerDialog.getInstance(monthListener).show(supportFragmentManager, "month")
    }

    private val removeAdsListener = object : RemoveAdsDialog.OnClickListener {
        override fun onSubmit(removeAds: Boolean, watchVideoAd: Boolean) {
            // Both flags can be true; the purchase is started before the rewarded ad is shown.
            if (removeAds) buySubscription()
            // showRewardedAd returns at once when no ad has finished loading, so the tap then has
            // no effect.
            if (watchVideoAd) AdmobHelper.getInstance(this@MainActivity)?.showRewardedAd(this@MainActivity)
        }
    }

    private fun showRemoveAdsDialog() {
        RemoveAdsDialog.getInstance(removeAdsListener).show(supportFragmentManager, "removeAds")
    }

    /**
     * Starts the subscription purchase; a completed purchase sets the subscription status.
     */
    private fun buySubscription() {
        // A new client is built for each purchase. Its listener stores the subscription only for
        // an OK result that carries at least one purchase.
        val client = BillingClient.newBuilder(this)
            .setListener { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
                    CustomizationHelper.setSubStatus(this, true)
                }
            }
            .enablePendingPurchases()
            .build()
        // The billing flow can start only on a connected client, so it is launched from the setup
        // callback once the result is OK.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    client.launchBillingFlow(this@MainActivity, BillingFlowParams.newBuilder().build())
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }
}
