/*
 * Runs tap detection inside a pointer-input block so each tap clears focus through
 * HomeScreenTapClearFocus; both functions behave the same.
 */
package com.dorlerio.permissions

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectHomeTaps(
    focusManager: FocusManager,
) {
    val onTap = HomeScreenTapClearFocus(focusManager)
    // Suspends until the pointer input is cancelled.
    detectTapGestures(onTap = onTap)
}

internal suspend fun PointerInputScope.detectHomeScreenTaps(focusManager: FocusManager) {
    detectTapGestures(onTap = HomeScreenTapClearFocus(focusManager))
}
