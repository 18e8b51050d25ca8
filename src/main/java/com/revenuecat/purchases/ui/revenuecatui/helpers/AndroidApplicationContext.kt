/*
 * Implements ApplicationContext over an Android Context. Strings come from resources with the
 * format arguments spread in, the name from the app label, and the locale from the first
 * configured one.
 */
package com.revenuecat.purchases.ui.revenuecatui.helpers

import android.content.Context
import java.util.Locale

internal class AndroidApplicationContext(
    private val applicationContext: Context,
) : ApplicationContext {
    override fun getString(resId: Int, vararg formatArgs: Any?): String {
        return applicationContext.resources.getString(resId, *formatArgs)
    }

    override val applicationName: String
        get() = applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()
    override val locale: Locale
        get() = applicationContext.resources.configuration.locales[0]
}

internal fun Context.toAndroidContext(): ApplicationContext {
    // Wraps the receiver's application context rather than the receiver itself, so an Activity
    // passed in is not the one kept.
    return AndroidApplicationContext(this.applicationContext)
}
