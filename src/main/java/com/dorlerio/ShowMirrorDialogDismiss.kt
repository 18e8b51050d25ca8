package com.dorlerio

import androidx.compose.runtime.MutableState

class ShowMirrorDialogDismiss(
    private val showMirrorDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Hides the mirror dialog by setting the shared Compose state it observes to false.
     */
    override fun invoke() {
        showMirrorDialog.value = false
    }
}
