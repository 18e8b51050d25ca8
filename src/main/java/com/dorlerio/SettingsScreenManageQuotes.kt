/*
 * Callback that starts QuotesSetupActivity with an explicit intent from the stored context each
 * time it is invoked.
 */
package com.dorlerio

import android.content.Context
import android.content.Intent
import com.dorlerio.quotes.QuotesSetupActivity

private class SettingsScreenManageQuotes(private val context: Context) : () -> Unit {
    override fun invoke() {
        val intent = Intent(context, QuotesSetupActivity::class.java)
        context.startActivity(intent)
    }
}
