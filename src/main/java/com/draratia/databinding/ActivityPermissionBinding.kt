/*
 * Inflates activity_permission once and looks up its switches, the consent group and the finish
 * button by id, so callers use typed fields instead of findViewById.
 */
package com.draratia.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import com.draratia.R

/**
 * View binding of layout activity_permission.
 */
class ActivityPermissionBinding private constructor(
    val root: View,
    val notificationSwitch: SwitchCompat,
    val topOverlaySwitch: SwitchCompat,
    val consentGroup: View,
    val consentSwitch: SwitchCompat,
    val finishButton: Button
) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPermissionBinding {
            val root = inflater.inflate(R.layout.activity_permission, null, false)
            // The lookups must follow the constructor's parameter order, since the three switches
            // share one type and a swap would still compile.
            return ActivityPermissionBinding(
                root,
                root.findViewById(R.id.notificationSwitch),
                root.findViewById(R.id.topOverlaySwitch),
                root.findViewById(R.id.consentGroup),
                root.findViewById(R.id.consentSwitch),
                root.findViewById(R.id.finishButton)
            )
        }
    }
}
