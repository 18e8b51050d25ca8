/*
 * Wraps deleting one quote from a built-in category as a no-argument callback that passes its
 * captured values unchanged to the activity's static deletion handler.
 */
package com.dorlerio.quotes

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CategoryBarDeleteQuote(
    private val quote: String,
    private val quotesList: List<String>,
    private val activity: QuotesSetupActivity,
    private val category: QuoteCategories,
    private val quotesCurrent: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        QuotesSetupActivity.handleCategoryBarQuoteDeletion(
            quotesList, activity, category, quotesCurrent, quote
        )
    }
}
