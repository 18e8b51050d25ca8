package com.dorlerio

import androidx.compose.runtime.MutableState

class ShowNotificationDialogDismiss(
    private val showNotificationDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Hides the notification dialog by setting the shared Compose state that controls it to false.
     */
    override fun invoke() {
        showNotificationDialog.value = false
    }
}
