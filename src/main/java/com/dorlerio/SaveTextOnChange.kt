package com.dorlerio

import android.content.Context
import androidx.compose.runtime.MutableState

class SaveTextOnChange(
    private val textState: MutableState<String>,
    private val activity: MainActivity,
    private val context: Context
) : (String) -> Unit {
    /**
     * Updates the shown text first, then persists it, so every keystroke is written through to
     * preferences.
     */
    override fun invoke(newValue: String) {
        textState.value = newValue // update local state
        activity.saveTextToPreferences(context, newValue) // save the new text to preferences
    }
}
