package com.dorlerio.permissions

import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer input handler that consumes nothing and returns at once.
suspend fun PointerInputScope.awaitEmptyTaps() {}
