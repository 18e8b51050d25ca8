/*
 * Callable object that sets showDialog to true and then clears focus, so the keyboard closes as
 * the dialog opens.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

class ShowDialogAndClearFocusAction(
    private val focusManager: FocusManager,
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDialog.value = true
        // Close the keyboard
        focusManager.clearFocus()
    }
}
