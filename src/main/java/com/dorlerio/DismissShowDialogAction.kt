/*
 * Callable object that resets showDialog to false, for use as a dismiss handler.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState

class DismissShowDialogAction(private val showDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
    }
}
