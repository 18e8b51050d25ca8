package com.dorlerio

import androidx.compose.runtime.MutableState

class ShowBlockedAppsDialogDismiss(
    private val showBlockedAppsDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Hides the blocked-apps dialog by setting the shared Compose state that controls it to false.
     */
    override fun invoke() {
        showBlockedAppsDialog.value = false
    }
}
