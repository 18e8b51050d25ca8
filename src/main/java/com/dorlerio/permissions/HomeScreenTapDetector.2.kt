package com.dorlerio.permissions

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Suspends for as long as the pointer input block is active, handling every tap.
 */
internal suspend fun PointerInputScope.detectHomeScreenTaps(focusManager: FocusManager) {
    detectTapGestures(onTap = HomeScreenTapClearFocus(focusManager))
}
