/*
 * Tap detector that clears focus, then raises a saved time below 7 seconds to 7 and tells the
 * user.
 */
package com.dorlerio

import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectMinimumNumberTap(
    focusManager: FocusManager,
    activity: NewSettingsActivity,
    numberState: MutableState<String>,
) {
    detectTapGestures(onTap = {
        focusManager.clearFocus()
        if (activity.getNumberFromPreferences(activity) < 7) {
            activity.saveNumberToPreferences(activity, 7)
            numberState.value = 7.toString()
            Toast.makeText(activity, "The minimum time is 7 seconds.", Toast.LENGTH_SHORT).show()
        }
    })
}
