/*
 * Opens the type-in window for users SubscriptionManager reports as pro; everyone else sees the
 * not-entitled dialog instead, and neither flag is reset here.
 */
package com.dorlerio.quotes

import androidx.compose.runtime.MutableState
import com.dorlerio.SubscriptionManager

internal class QuotesScreenShowProOrDialog(
    private val showTypeInWindow: MutableState<Boolean>,
    private val showNotEntitledDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (SubscriptionManager.isProUser()) {
            showTypeInWindow.value = true
        } else {
            showNotEntitledDialog.value = true
        }
    }
}
