/*
 * Declares string lookup, app name and locale; AndroidApplicationContext implements it on Android.
 */
package com.revenuecat.purchases.ui.revenuecatui.helpers

import java.util.Locale

interface ApplicationContext {
    fun getString(resId: Int, vararg formatArgs: Any?): String
    val applicationName: String
    val locale: Locale
}
