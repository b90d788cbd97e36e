/*
 * Checks MoreAppsActivity's app list. The tests compare the row count with the more_apps_titles
 * array, check the text of row 1, and check whether each logo is a bitmap or a plain colour. A row
 * click opens a market link, and when no activity can handle that link it opens the store's web
 * page instead. The last test checks that the toolbar's navigation button finishes the activity.
 */
package com.draratia.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.draratia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreAppsActivityTest {

    private val activity = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get()
    /**
     * Read once after setup; row() depends on the list having been laid out by then.
     */
    private val list = activity.findViewById<RecyclerView>(R.id.listApps)

    /**
     * Returns null for positions not laid out, which makes the `!!` fail.
     */
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun listsTheAppsWithIconOrRandomColour() {
        // One row per entry in the title array.
        assertEquals(activity.resources.getStringArray(R.array.more_apps_titles).size, list.adapter!!.itemCount)
        assertEquals("Draratia Notes", row(1).findViewById<TextView>(R.id.app_title).text)
        assertEquals("Quick notes", row(1).findViewById<TextView>(R.id.app_description).text)
        // Row 0 shows a bitmap logo, while row 1 has none and gets a ColorDrawable instead.
        assertTrue(row(0).findViewById<ImageView>(R.id.app_logo).drawable is BitmapDrawable)
        assertTrue(row(1).findViewById<ImageView>(R.id.app_logo).drawable is ColorDrawable)
    }

    @Test
    fun rowOpensStorePageElseWebPage() {
        row(1).performClick()
        // A click starts an intent whose data is the market URI for the row's package.
        assertEquals("market://details?id=com.draratia.notes", shadowOf(activity).nextStartedActivity.dataString)

        // Without a store app the market link can't be opened; a browser opens the web page.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.draratia.notes"))
        // Only the web URI gets a resolving activity; the market URI gets none.
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves, so the market start fails and the activity must use the web URL
        // instead.
        shadowOf(activity.application).checkActivities(true)
        row(1).performClick()
        assertEquals(web.dataString, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun toolbarBackFinishes() {
        // The click below goes to the first ImageView child of the toolbar, which the test takes
        // to be the navigation button.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageView }.performClick()
        assertTrue(activity.isFinishing)
    }
}
