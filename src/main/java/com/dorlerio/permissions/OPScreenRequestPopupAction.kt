/*
 * When invoked, it first hides the dialog through the shared flag, then requests pop-up window
 * permission.
 */
package com.dorlerio.permissions

import androidx.compose.runtime.MutableState

internal class OPScreenRequestPopupAction(
    private val permission: OverlayPermission,
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
        permission.requestPopUpWindowPermission()
    }
}
