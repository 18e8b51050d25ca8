/*
 * Callable object that resets showDialog2 to false, for use as a dismiss handler.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState

class DismissShowDialog2Action(private val showDialog2: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDialog2.value = false
    }
}
