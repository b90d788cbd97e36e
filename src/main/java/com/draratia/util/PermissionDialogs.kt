package com.draratia.util

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * An explanation dialog before a permission is asked for: the negative button runs onNegative,
 * the positive button onPositive.
 */
fun Context.createPermissionRequirementDialog(
    @StringRes title: Int,
    @StringRes message: Int,
    @StringRes negative: Int,
    @StringRes positive: Int,
    onNegative: () -> Unit,
    onPositive: () -> Unit
): AlertDialog = AlertDialog.Builder(this)
    .setTitle(title)
    .setMessage(message)
    .setNegativeButton(negative) { _, _ -> onNegative() }
    .setPositiveButton(positive) { _, _ -> onPositive() }
    .create()
