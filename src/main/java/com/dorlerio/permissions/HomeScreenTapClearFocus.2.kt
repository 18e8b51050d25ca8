package com.dorlerio.permissions

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset

/** Clears focus when the home screen is tapped. */
internal class HomeScreenTapClearFocus(
    private val focusManager: FocusManager
) : (Offset) -> Unit {
    /**
     * The tap position is ignored; any tap on the home screen drops focus, which also closes the
     * keyboard.
     */
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
    }
}
