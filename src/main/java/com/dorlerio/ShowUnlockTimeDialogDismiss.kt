package com.dorlerio

import androidx.compose.runtime.MutableState

class ShowUnlockTimeDialogDismiss(
    private val showUnlockTimeDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Hides the unlock-time dialog by setting the shared Compose state that controls it to false.
     */
    override fun invoke() {
        showUnlockTimeDialog.value = false
    }
}
