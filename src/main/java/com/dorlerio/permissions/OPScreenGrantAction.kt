/*
 * On click, if isXiaomiDevice is true it sets the flag to show the dialog; otherwise it calls
 * requestOverlayPermission with the stored context.
 */
package com.dorlerio.permissions

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OPScreenGrantAction(
    private val isXiaomiDevice: Boolean,
    private val permission: OverlayPermission,
    private val context: Context,
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isXiaomiDevice) {
            showDialog.value = true
        } else {
            permission.requestOverlayPermission(context)
        }
    }
}
