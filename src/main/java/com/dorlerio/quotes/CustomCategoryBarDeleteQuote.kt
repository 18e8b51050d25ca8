/*
 * Wraps deleting one custom quote as a callback that passes it, the activity and the context to a
 * static handler.
 */
package com.dorlerio.quotes

import android.content.Context

internal class CustomCategoryBarDeleteQuote(
    private val quote: String,
    private val activity: QuotesSetupActivity,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        QuotesSetupActivity.handleCustomCategoryBarQuoteDeletion(
            activity, context, quote
        )
    }
}
