/*
 * A swipe control: a 60dp image button starts at the left of this layout, above a centered arrows
 * layout, and touches anywhere on the layout drag the button and fade the arrows. On release, a
 * finger past half the width animates the button to the right edge and then calls the registered
 * SwipeListener. Any other release animates it back to zero and brings the arrows' alpha back to
 * 1. Both value animators are built once in setup and get new start and end values before each
 * run.
 */
package com.draratia.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.draratia.R
import kotlin.math.max
import kotlin.math.min

class SwipeButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        const val TAG = "SwipeButton"
    }

    private lateinit var button: ImageView
    private lateinit var arrows: LinearLayout

    /**
     * Reused for every release, and they write button.x on each frame.
     */
    private lateinit var animatorMoveForward: ValueAnimator
    private lateinit var animatorMoveBack: ValueAnimator

    /**
     * Zero means no button position has been recorded yet for the current gesture.
     */
    private var initialX = 0f

    private var mListener: SwipeListener? = null

    init {
        setup(context, attrs, defStyleAttr)
    }

    private fun setup(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        /* setting up layout params */
        val buttonSize = FormatUtils.dpToPx(60)
        val buttonParams = LayoutParams(buttonSize, buttonSize)

        /* setting up arrows layout */
        arrows = LayoutInflater.from(context).inflate(R.layout.arrows, this, false) as LinearLayout
        val arrowsParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        arrowsParams.gravity = Gravity.CENTER
        addView(arrows, arrowsParams)

        button = ImageView(context)
        button.setImageResource(R.drawable.snooze_on)
        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        addView(button, buttonParams)

        // The single 0f value is only a placeholder, because moveButtonBack and moveButtonForward
        // call setFloatValues before each start.
        animatorMoveBack = ValueAnimator.ofFloat(0f)
        animatorMoveBack.interpolator = AccelerateDecelerateInterpolator()
        animatorMoveBack.addUpdateListener {
            val f = it.animatedValue as Float
            button.x = f
        }

        animatorMoveForward = ValueAnimator.ofFloat(0f)
        animatorMoveForward.interpolator = AccelerateDecelerateInterpolator()
        animatorMoveForward.addUpdateListener {
            val f = it.animatedValue as Float
            button.x = f
        }
        animatorMoveForward.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) { }
            override fun onAnimationEnd(animator: Animator) {
                mListener?.onSwipeRight()
            }
            override fun onAnimationCancel(animator: Animator) { }
            override fun onAnimationStart(animator: Animator) { }
        })

        // The listener is set on this layout rather than the button, so motionEvent.x is measured
        // from this layout's left edge.
        setOnTouchListener(getButtonTouchListener())
    }

    private fun getButtonTouchListener(): OnTouchListener {
        return OnTouchListener {view: View, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = 0f
                    return@OnTouchListener true
                }

                MotionEvent.ACTION_UP -> {
                    // The release point is clamped to 0..100 percent of the width. For example, a
                    // width of 400 and a release at x=260 gives 65, so the button goes forward,
                    // while x=-20 clamps to 0 and the button goes back.
                    val percentage = max(min((motionEvent.x / width) * 100, 100f), 0f)
                    if (percentage > 50) { moveButtonForward() } else { moveButtonBack() }
                    return@OnTouchListener true
                }

                MotionEvent.ACTION_MOVE -> {
                    // Set only while it is 0 and reset on each ACTION_DOWN, so it holds the first
                    // nonzero button position seen during this gesture's moves.
                    if (initialX == 0f) initialX = button.x
                    // The button centers on the finger only while its right edge stays inside the
                    // layout. With width 400 and a button 100 wide, a finger at 150 puts button.x
                    // at 100.
                    if (motionEvent.x > initialX + button.width / 2 && motionEvent.x + button.width / 2 < width) {
                        button.x = motionEvent.x - button.width / 2
                    }

                    // Past the right limit, the button snaps flush to the edge unless its center
                    // is already outside it.
                    if (motionEvent.x + button.width / 2 > width && button.x + button.width / 2 < width) {
                        button.x = (width - button.width).toFloat()
                    }

                    // A finger within half a button width of the left edge pins the button at 0.
                    if (motionEvent.x < button.width / 2) { button.x = 0f }

                    /* alpha calculation */
                    val alphaBoundary = arrows.x + arrows.width / 2
                    val alphaPosition = min(max(motionEvent.x, 0f), alphaBoundary)
                    arrows.alpha = 1f - (alphaPosition / alphaBoundary)
                    return@OnTouchListener true
                }

                else -> {
                    // Other actions are not consumed and leave the button where the last move put
                    // it.
                    return@OnTouchListener false
                }
            }
        }
    }

    private fun moveButtonForward() {
        animatorMoveForward.setFloatValues(button.x, (width - button.width).toFloat())
        animatorMoveForward.start()
    }

    private fun moveButtonBack() {
        animatorMoveBack.setFloatValues(button.x, 0f)

        // A new set is built on each call, so the arrows fade back from their current alpha while
        // the button slides home.
        val alphaAnimator = ObjectAnimator.ofFloat(arrows, "alpha", arrows.alpha, 1f)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            animatorMoveBack, alphaAnimator
        )
        animatorSet.start()
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    fun setSwipeListener(listener: SwipeListener) { mListener = listener }

    interface SwipeListener {
        fun onSwipeRight()
    }
}
