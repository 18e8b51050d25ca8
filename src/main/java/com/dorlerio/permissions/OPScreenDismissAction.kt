/*
 * Same effect as OPScreenCloseAction: invoking it clears the shared dialog flag.
 */
package com.dorlerio.permissions

import androidx.compose.runtime.MutableState

internal class OPScreenDismissAction(private val showDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
    }
}
