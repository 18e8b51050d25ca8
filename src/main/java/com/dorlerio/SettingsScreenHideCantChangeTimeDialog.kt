/*
 * Callback that dismisses the can't-change-time dialog by setting its visibility flag to false.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState

private class SettingsScreenHideCantChangeTimeDialog(
    private val showCantChangeTimeDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCantChangeTimeDialog.value = false
    }
}
