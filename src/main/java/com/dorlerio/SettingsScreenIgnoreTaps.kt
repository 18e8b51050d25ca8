/*
 * Listens for taps with an empty handler, so taps here do nothing.
 */
package com.dorlerio

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectIgnoredTaps() {
    detectTapGestures(onTap = {

    })
}
