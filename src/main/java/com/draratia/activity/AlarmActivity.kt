/*
 * Shows the title and date from the intent extras and loops the stored alarm sound. A right swipe
 * stops the sound, closes the screen and starts AlarmSchedulerService.
 */
package com.draratia.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.TextView
import com.draratia.R
import com.draratia.sync.AlarmSchedulerService
import com.draratia.util.CustomizationHelper
import com.draratia.util.SwipeButton

/**
 * Opened by a due alarm: shows the event and plays the alarm sound until it is swiped away.
 */
class AlarmActivity : BaseActivity() {

    /**
     * Null when no sound could be created or after stopSound; every use goes through a safe call.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(CustomizationHelper.getCurrentThemeResId(this))
        setContentView(R.layout.activity_alarm)

        findViewById<TextView>(R.id.alarmTitle).text = intent.getStringExtra(EXTRA_TITLE)
        findViewById<TextView>(R.id.alarmDate).text = intent.getStringExtra(EXTRA_DATE)
        findViewById<SwipeButton>(R.id.swipeButton).setSwipeListener(object : SwipeButton.SwipeListener {
            override fun onSwipeRight() {
                dismiss()
            }
        })

        // MediaPlayer.create returns null for a sound it cannot prepare, and the screen then stays
        // silent.
        player = CustomizationHelper.getAlarmSound(this)?.let { MediaPlayer.create(this, it) }
        player?.isLooping = true
        player?.start()
    }

    private fun dismiss() {
        stopSound()
        finish()
        AlarmSchedulerService.startService(this)
    }

    private fun stopSound() {
        player?.let {
            it.stop()
            it.release()
        }
        // Clearing the field makes the second stopSound, which onDestroy runs after dismiss, do
        // nothing, so release is not called twice.
        player = null
    }

    override fun onDestroy() {
        // Stops the sound also when the activity closes without a swipe.
        stopSound()
        super.onDestroy()
    }

    companion object {
        /**
         * Keys read in onCreate; AlarmScheduleWorker puts the event's title and start date under
         * them.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_DATE = "date"
    }
}
