/*
 * Produces the quotes to show for one built-in category, filtered by the captured search text.
 */
package com.dorlerio.quotes

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CategoryBarFilteredQuotes(
    private val searchQuery: String,
    private val quotesCurrent: SnapshotStateList<String>,
) : () -> List<String> {
    override fun invoke(): List<String> {
        // An empty query returns the live state list itself, not a copy; a non-empty query keeps
        // matches ignoring case, so "life" keeps "Life is short".
        return if (searchQuery.isEmpty()) {
            quotesCurrent
        } else {
            quotesCurrent.filter { it.contains(searchQuery, ignoreCase = true) }
        }
    }
}
