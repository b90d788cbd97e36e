/*
 * Starts whatever activity the package's launch intent names, as the launcher would, and collects
 * the text of every TextView on its first screen. The test then checks that the "get start" text
 * is among them, that tapping the getStart view starts PermissionActivity, and that the launcher
 * activity finishes itself.
 */
package com.draratia

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.draratia.activity.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a tap on its launcher icon would and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    @Test
    fun launcherScreenGetStartOpensPermissions() {
        val app = RuntimeEnvironment.getApplication()
        // Fails with a null error if the manifest declares no launcher activity for this package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // The launch intent is passed along so the activity sees the same intent a real launch
        // would give it.
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val shown = texts(activity.window.decorView)
        println("First screen (${activity.javaClass.simpleName}):\n" + shown.joinToString("\n") { "  $it" })
        // The collected texts are printed before this check, so a failure still shows what the
        // screen held.
        assertTrue(shown.contains(app.getString(R.string.get_start)))

        activity.findViewById<View>(R.id.getStart).performClick()
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, next.component?.className)
        // The launcher screen finishes itself, so pressing back from PermissionActivity does not
        // return to it.
        assertTrue(activity.isFinishing)
    }

    /**
     * Walks the view tree depth-first in child order. TextView is matched first, so subclasses
     * such as Button and EditText count as text and are not searched further; views that are
     * neither TextView nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
