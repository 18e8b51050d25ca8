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
        // Blank or whitespace-only text is not saved; the window still closes below.
        if (QuotesSetupActivity.getUserText(userText).isNotBlank()) {
            // The same text goes to the activity's list, the screen's list and storage, keeping
            // all three in step.
            activity.quotesCurrentCustom.add(QuotesSetupActivity.getUserText(userText))
            customQuotes.add(QuotesSetupActivity.getUserText(userText))
            activity.addCustomQuote(context, QuotesSetupActivity.getUserText(userText))
            QuotesSetupActivity.setUserText(userText, "")
            QuotesSetupActivity.setShowTypeInWindow(showTypeInWindow, false)
        }
        // Runs on both paths, so confirm always closes the window.
        QuotesSetupActivity.setShowTypeInWindow(showTypeInWindow, false)
    }
}
