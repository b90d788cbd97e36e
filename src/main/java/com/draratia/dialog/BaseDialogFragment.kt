package com.draratia.dialog

import androidx.fragment.app.DialogFragment

/**
 * Open so the app's dialogs can extend it.
 */
open class BaseDialogFragment : DialogFragment()
