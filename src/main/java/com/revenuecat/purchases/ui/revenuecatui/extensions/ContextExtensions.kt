package com.revenuecat.purchases.ui.revenuecatui.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Walks the chain of wrapped contexts and returns the first [Activity], or null if there is none.
 */
internal fun Context.getActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}
