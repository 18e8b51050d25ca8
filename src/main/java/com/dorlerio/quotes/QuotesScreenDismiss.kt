/*
 * Closes the type-in window and discards any typed text, so the window reopens empty.
 */
package com.dorlerio.quotes

import androidx.compose.runtime.MutableState

internal class QuotesScreenDismiss(
    private val showTypeInWindow: MutableState<Boolean>,
    private val userText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        showTypeInWindow.value = false
        userText.value = ""
    }
}
