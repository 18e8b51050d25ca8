package com.dorlerio.permissions

import androidx.compose.ui.input.pointer.PointerInputScope

/** No-op pointer input handler for the home screen. */
internal suspend fun PointerInputScope.noopHomeScreenPointer() {}
