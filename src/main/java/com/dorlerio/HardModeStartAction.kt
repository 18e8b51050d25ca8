package com.dorlerio

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK

class HardModeStartAction(
    private val isHardModeEnabled: Boolean,
    private val activity: MainActivity,
    private val context: Context,
    private val onStartClicked: () -> Unit,
    private val stateHolder: StateHolder,
    private val focusManager: FocusManager,
    private val cantUseHardModeRightNow: MutableState<Boolean>
) : () -> Unit {
    /**
     * With Hard Mode on, only cantUseHardModeRightNow is raised and the service is never started
     * from here.
     */
    override fun invoke() {
        if (isHardModeEnabled) {
            // Show the dialog if Hard Mode is enabled
            cantUseHardModeRightNow.value = true
        } else {
            // Start the service if Hard Mode is disabled and the service is not already running
            if (!activity.isServiceRunning(context, AppWatcherServiceSK::class.java)) {
                // Runs only when AppWatcherServiceSK is not already running, so a second press
                // starts nothing.
                onStartClicked()
                // Label changes only after onStartClicked returns, and only on this path.
                stateHolder.buttonText.value = "blocked"
            }
        }
        // Always clear focus from the keyboard
        focusManager.clearFocus()
    }
}
