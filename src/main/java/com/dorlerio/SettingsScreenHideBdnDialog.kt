/*
 * Callback that hides the BDN dialog by setting its shown flag to false.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState

private class SettingsScreenHideBdnDialog(private val showBDNDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showBDNDialog.value = false
    }
}
