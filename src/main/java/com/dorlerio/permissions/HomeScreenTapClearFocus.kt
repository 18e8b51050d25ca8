/*
 * Tap callback that clears the current focus wherever the tap lands; the offset is ignored.
 */
package com.dorlerio.permissions

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset

class HomeScreenTapClearFocus(
    private val focusManager: FocusManager,
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
    }
}
