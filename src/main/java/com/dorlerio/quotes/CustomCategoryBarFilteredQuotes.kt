/*
 * Filters the activity's custom quotes by the captured query, ignoring case; the list is read on
 * each call, and an empty query returns it unfiltered.
 */
package com.dorlerio.quotes

internal class CustomCategoryBarFilteredQuotes(
    private val searchQuery: String,
    private val activity: QuotesSetupActivity,
) : () -> List<String> {
    override fun invoke(): List<String> {
        val quotesCurrent = activity.quotesCurrentCustom
        return if (searchQuery.isEmpty()) {
            quotesCurrent
        } else {
            quotesCurrent.filter { it.contains(searchQuery, ignoreCase = true) }
        }
    }
}
