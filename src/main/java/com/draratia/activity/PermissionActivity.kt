/*
 * Walks the user through turning on notifications, drawing over other apps and, in some cases,
 * consent, and then moves on to MainActivity. onCreate inflates the view binding, shows the
 * consent group only when CustomizationHelper.getSubStatus returns false, and attaches the
 * listeners. Turning a switch on starts that switch's request path: a system prompt, an
 * explanatory dialog, or a settings screen. The finish button checks the consent switch before
 * opening MainActivity.
 */
package com.draratia.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.draratia.App
import com.draratia.MainActivity
import com.draratia.R
import com.draratia.databinding.ActivityPermissionBinding
import com.draratia.util.ConsentHelper
import com.draratia.util.CustomizationHelper
import com.draratia.util.createPermissionRequirementDialog
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(AppCompatActivity::class)
class PermissionActivity : Hilt_PermissionActivity() {

    private var _binding: ActivityPermissionBinding? = null
    /**
     * Throws if read before onCreate inflates the binding or after onDestroy clears it, so the
     * listeners and launcher callbacks depend on the activity being alive.
     */
    private val binding get() = _binding!!

    @Inject
    lateinit var consentHelper: ConsentHelper

    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. The callback ignores the grant result and only
     * re-enables the switch.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            binding.notificationSwitch.isEnabled = true
        }

    /**
     * Used instead of a plain startActivity so that returning from the notification settings
     * screen also re-enables the switch.
     */
    private val notificationSettingsLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            binding.notificationSwitch.isEnabled = true
        }

    private val consentListener = object : ConsentHelper.OnConsentGatheringCompleteListener {
        override fun consentGatheringComplete() {
            Log.d("", "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityPermissionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The consent group is shown exactly when getSubStatus returns false. If it returns true,
        // the group is hidden and the finish button skips the consent check.
        checkConsent(binding, !CustomizationHelper.getSubStatus(this))
        bindClickListener(binding)
    }

    private fun checkConsent(binding: ActivityPermissionBinding, isConsent: Boolean) {
        binding.consentGroup.visibility =
            if (isConsent) View.VISIBLE
            else View.GONE
    }

    /**
     * Each switch reacts only to being turned on. Turning a switch off does nothing, and nothing
     * here sets a switch back from code.
     */
    private fun bindClickListener(binding: ActivityPermissionBinding) {
        binding.notificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) showNotificationPermission()
        }
        binding.topOverlaySwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) showOverOtherAppsPermission()
        }
        binding.consentSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) showConsentPermission()
        }
        binding.finishButton.setOnClickListener {
            // For example, if the consent group is visible and its switch is off, a toast appears
            // and the activity stays open. If the group is hidden, the click always goes through.
            if (binding.consentGroup.visibility == View.VISIBLE && !binding.consentSwitch.isChecked) {
                Toast.makeText(this, getString(R.string.error_consent_message), Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes this screen from the back stack, so pressing back in MainActivity
            // does not return here.
            finish()
        }
    }

    private fun showNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Older versions get the
        // explanatory dialog instead, which leads to the app's notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A true result means the user has already declined the prompt once. In that case the
            // user is sent to the app's notification settings instead of being prompted again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            ) {
                val intent = Intent()
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                startActivity(intent)
            } else notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // The first callback opens a follow-up dialog, and the second opens notification
            // settings through the launcher.
            createPermissionRequirementDialog(
                R.string.app_name,
                R.string.message_post_notification,
                R.string.don_t_show_again,
                R.string.settings,
                { secondaryPermissionRequirementDialogForPostNotification() },
                {
                    val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(
                            "android.provider.extra.APP_PACKAGE",
                            packageName
                        )
                    notificationSettingsLauncher.launch(intent)

                }
            ).show()
        }
    }

    /**
     * This is the second chance after the first dialog's first button. Its first callback does
     * nothing, and its second opens the same settings screen as before.
     */
    private fun secondaryPermissionRequirementDialogForPostNotification() {
        createPermissionRequirementDialog(
            R.string.app_name,
            R.string.message_on_dismissed_post_notification,
            R.string.don_t_want_post_notification,
            R.string.want_post_notification,
            { },
            {
                val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(
                        "android.provider.extra.APP_PACKAGE",
                        packageName
                    )
                notificationSettingsLauncher.launch(intent)
            }
        ).show()
    }

    private fun showConsentPermission() {
        // The outcome is reported to consentListener, which only writes a log line, so nothing on
        // this screen changes when the request finishes.
        consentHelper.requestInfo(this, consentListener)
    }

    private fun showOverOtherAppsPermission() {
        createPermissionRequirementDialog(
            R.string.app_name,
            R.string.over_other_apps_permission,
            R.string.don_t_show_again,
            R.string.settings,
            { secondaryPermissionRequirementDialogForAlarm() },
            {
                /* Taking the user to the settings page for over other apps permission flow and notifying app class instance */
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                // The flag is set before the settings screen starts, so it is already recorded
                // when this activity loses focus.
                App.setDisplayOverAppsPermissionFlowWasLaunched(true)
                startActivity(intent)
            }
        ).show()
    }

    /**
     * This mirrors the notification follow-up dialog for the overlay permission. Its first
     * callback does nothing.
     */
    private fun secondaryPermissionRequirementDialogForAlarm() {
        createPermissionRequirementDialog(
            R.string.app_name,
            R.string.message_on_dismissed_alarm,
            R.string.don_t_need_alarm,
            R.string.need_alarm,
            { },
            {
                /* Taking the user to the settings page for over other apps permission flow and notifying App class instance */
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                App.setDisplayOverAppsPermissionFlowWasLaunched(true)
                startActivity(intent)
            }
        ).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the reference lets the destroyed view hierarchy be released instead of being
        // held by this activity.
        _binding = null
    }

}
