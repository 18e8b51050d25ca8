/*
 * Saves typed text as a custom quote and closes the type-in window; blank text such as "   " only
 * closes it.
 */
package com.dorlerio.quotes

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class QuotesScreenConfirm(
    private val activity: QuotesSetupActivity,
    private val customQuotes: SnapshotStateList<String>,
    private val context: Context,
    private val userText: MutableState<String>,
    private val showTypeInWindow: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (userText.value.isNotBlank()) {
            // All three adds read userText before the next steps clear it, so none of them
            // receives an empty string.
            activity.quotesCurrentCustom.add(userText.value)
            customQuotes.add(userText.value)
            activity.addCustomQuote(context, userText.value)
            userText.value = ""
            showTypeInWindow.value = false
        }
        showTypeInWindow.value = false
    }
}
