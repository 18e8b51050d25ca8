/*
 * Stores each changed search text in the shared state, replacing the previous query.
 */
package com.dorlerio.quotes

import androidx.compose.runtime.MutableState

internal class QuotesScreenSearchQueryChange(
    private val searchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        searchQuery.value = query
    }
}
