package com.dorlerio.quotes

import androidx.compose.runtime.MutableState

/**
 * Click handler for a category bar; the search query is captured at construction, so a later query
 * change needs a new instance.
 */
internal class CategoryBarToggle(
    private val isExpanded: MutableState<Boolean>,
    private val searchQuery: String,
) : () -> Unit {
    override fun invoke() {
        isExpanded.value = !isExpanded.value
        // While a search is active the category stays collapsed.
        if (searchQuery != "" && isExpanded.value) {
            isExpanded.value = false
        }
    }
}
