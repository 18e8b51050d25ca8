package com.dorlerio

import androidx.compose.runtime.MutableState

class SlideshowPreviousImage(
    private val imageIds: MutableList<Int>,
    private val currentImageIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Stepping back from the first image wraps around to the last one.
        val index = if (currentImageIndex.value - 1 < 0) imageIds.size else currentImageIndex.value
        // With three images, index 0 becomes 2 and index 2 becomes 1.
        currentImageIndex.value = index - 1
    }
}
