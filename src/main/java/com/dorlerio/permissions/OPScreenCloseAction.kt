/*
 * Closes the dialog by setting the shared flag to false.
 */
package com.dorlerio.permissions

import androidx.compose.runtime.MutableState

internal class OPScreenCloseAction(private val showDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
    }
}
