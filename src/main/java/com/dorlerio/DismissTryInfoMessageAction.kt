/*
 * Callable object that hides the try-info message by setting tryInfoMessageDisplay to false when
 * invoked.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState

class DismissTryInfoMessageAction(private val tryInfoMessageDisplay: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        tryInfoMessageDisplay.value = false
    }
}
