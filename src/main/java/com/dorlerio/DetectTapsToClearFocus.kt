/*
 * Clears focus on each tap inside the pointer input area, closing the keyboard, while
 * detectTapGestures suspends to listen.
 */
package com.dorlerio

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapsToClearFocus(
    focusManager: FocusManager
) {
    detectTapGestures(
        onTap = {
            focusManager.clearFocus()
        }
    )
}
