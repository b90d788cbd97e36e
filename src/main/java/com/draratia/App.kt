package com.draratia

import android.app.Application
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp

/**
 * The Hilt application. It hands WorkManager its configuration, so WorkManager starts on first
 * use, and holds whether the over-other-apps permission flow was launched.
 */
@HiltAndroidApp(Application::class)
class App : Hilt_App(), Configuration.Provider {

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        @Volatile
        var isDisplayOverAppsPermissionFlowLaunched = false
            private set

        fun setDisplayOverAppsPermissionFlowWasLaunched(launched: Boolean) {
            isDisplayOverAppsPermissionFlowLaunched = launched
        }
    }
}
