/*
 * Inflates activity_get_start without a parent and keeps the root and the getStart button, so an
 * activity can pass root to setContentView and use the button without a lookup.
 */
package com.draratia.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.draratia.R

/**
 * View binding of layout activity_get_start.
 */
class ActivityGetStartBinding private constructor(val root: View, val getStart: Button) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityGetStartBinding {
            // With no parent given, the root's XML layout parameters take effect only once it is
            // attached, for example by setContentView.
            val root = inflater.inflate(R.layout.activity_get_start, null, false)
            return ActivityGetStartBinding(root, root.findViewById(R.id.getStart))
        }
    }
}
