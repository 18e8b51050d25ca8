/*
 * Waits six seconds, then sets the flag that reveals the confirm button.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showFriendlyDialogDelay(showConfirmButton: MutableState<Boolean>) {
    delay(6000)
    showConfirmButton.value = true
}
