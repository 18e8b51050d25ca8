package com.dorlerio

import androidx.compose.runtime.MutableState

class ShowBDNDialogDismiss(
    private val showBDNDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Hides the BDN dialog by setting the shared Compose state it observes to false.
     */
    override fun invoke() {
        showBDNDialog.value = false
    }
}
