/*
 * Flips the expanded state; unlike the built-in category toggle, search text never forces a
 * collapse.
 */
package com.dorlerio.quotes

import androidx.compose.runtime.MutableState

internal class CustomCategoryBarToggle(private val isExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isExpanded.value = !isExpanded.value
    }
}
