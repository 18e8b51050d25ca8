package com.revenuecat.purchases.ui.revenuecatui.helpers

import android.content.Context

/**
 * Wraps the application context rather than this one, so an Activity is not held by the wrapper.
 */
internal fun Context.toAndroidContext(): ApplicationContext {
    return AndroidApplicationContext(this.applicationContext)
}
