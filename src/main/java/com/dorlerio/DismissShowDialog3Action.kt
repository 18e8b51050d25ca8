/*
 * Callable object that resets showDialog3 to false, for use as a dismiss handler.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState

class DismissShowDialog3Action(private val showDialog3: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDialog3.value = false
    }
}
