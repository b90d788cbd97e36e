/*
 * Shows a scrolling list of other apps built from four parallel string-array resources: titles,
 * descriptions, icon names and package ids. Tapping a row opens that package's store page.
 * onCreate applies the saved theme, styles the toolbar with the saved color and font, then
 * attaches MoreAppsAdapter, which copies the arrays once in its init. Each ViewHolder keeps the
 * package id of the row it currently shows, so the click listener set at construction follows the
 * holder as it is reused.
 */
package com.draratia.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draratia.R
import com.draratia.util.CustomizationHelper

/**
 * Activity class for more apps list. App information is read from resources.
 */
class MoreAppsActivity : AppCompatActivity() {

    var mToolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so that the inflated layout picks up its
        // attributes.
        setTheme(CustomizationHelper.getCurrentThemeResId(this))
        setContentView(R.layout.activity_more_apps)

        mToolbar = findViewById(R.id.toolbar)
        setupToolbar()

        val recyclerView = findViewById<RecyclerView>(R.id.listApps)
        // Both calls are skipped if the layout has no view with this id.
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = MoreAppsAdapter()
    }

    private fun setupToolbar() {
        setSupportActionBar(mToolbar)
        mToolbar?.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Up navigation acts like the back button instead of starting a parent activity.
        mToolbar?.setNavigationOnClickListener { onBackPressed() }
        updateToolbarFont()
    }

    /**
     * Applies the saved font family only to TextViews that are direct children of the toolbar;
     * nested views keep their font.
     */
    private fun updateToolbarFont() {
        val fontName = CustomizationHelper.getFontPref(this)
        val typeface = Typeface.create(fontName, Typeface.NORMAL)
        mToolbar?.let {
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                if (child is TextView) {
                    child.typeface = typeface
                }
            }
        }
    }

    private fun rateUs() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.draratia")))
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.draratia")
                )
            )
        }
    }

    /**
     * Row i uses index i of each copied array, and the row count comes from titles alone.
     */
    inner class MoreAppsAdapter : RecyclerView.Adapter<MoreAppsAdapter.ViewHolder>() {

        val titles = ArrayList<String>()
        val descs = ArrayList<String>()
        val icons = ArrayList<String>()
        val pkgs = ArrayList<String>()

        init {
            val res = resources
            res?.getStringArray(R.array.more_apps_titles)?.forEach { titles.add(it) }
            res?.getStringArray(R.array.more_apps_desc)?.forEach { descs.add(it) }
            res?.getStringArray(R.array.more_apps_icon_names)?.forEach { icons.add(it) }
            res?.getStringArray(R.array.more_apps_packages)?.forEach { pkgs.add(it) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_more_apps, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return titles.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val pos = holder.adapterPosition

            // Each array is checked against its own length before indexing, because the count
            // comes from titles and the other arrays may be shorter.
            pos.takeIf { it < pkgs.size }?.let {
                holder.url = pkgs[it]
            }

            pos.takeIf { it < titles.size }?.let {
                holder.title?.text = titles[it]
            }

            pos.takeIf { it < descs.size }?.let {
                holder.desc?.text = descs[it]
            }

            val res = resources
            // Placeholder shown when no icon resource is found
            val drawable = ColorDrawable(getRandomColor())

            // The placeholder is used both when this row has no icon name and when getIdentifier
            // returns 0 because no drawable has that name. A new random color is drawn on every
            // bind, so it changes as rows scroll back into view.
            pos.takeIf { it < icons.size }?.let {
                val resId = res?.getIdentifier(icons[it], "drawable", "com.draratia")
                resId?.takeIf { id -> id > 0 }?.let { id ->
                    holder.icon?.setImageResource(id)
                } ?: run {
                    holder.icon?.setImageDrawable(drawable)
                }
            } ?: run {
                holder.icon?.setImageDrawable(drawable)
            }
        }

        /**
         * Looks up its three views once; any of them is null if the item layout lacks that id, so
         * every use goes through a safe call.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val title: TextView? = itemView.findViewById(R.id.app_title)
            val desc: TextView? = itemView.findViewById(R.id.app_description)
            val icon: ImageView? = itemView.findViewById(R.id.app_logo)
            /**
             * Package id set by onBindViewHolder; while it is null a tap does nothing.
             */
            var url: String? = null

            init {
                itemView.setOnClickListener {
                    if (url != null) {
                        try {
                            // Tries the store app first; if no activity handles the market scheme,
                            // the web page for the same package is opened instead.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$url")))
                        } catch (anfe: ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$url")))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Used to launch activity externally.
         * @param context
         */
        fun startActivity(context: Context?) {
            context?.startActivity(Intent(context, MoreAppsActivity::class.java))
        }

        /**
         * Each channel is Math.random() in [0, 1) times 256, truncated to 0..255; for example, 0.5
         * gives 128. Alpha 255 makes the placeholder fully opaque.
         */
        private fun getRandomColor(): Int {
            val alpha = 255
            val red = (Math.random() * 256).toInt()
            val green = (Math.random() * 256).toInt()
            val blue = (Math.random() * 256).toInt()
            return Color.argb(alpha, red, green, blue)
        }
    }
}
