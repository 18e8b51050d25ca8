/*
 * Moves the shared slideshow index forward by one image.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState

class SlideshowNextImage(
    private val imageIds: MutableList<Int>,
    private val currentImageIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Modulo wraps the index: with 3 images, index 2 becomes 0; an empty list throws
        // ArithmeticException.
        currentImageIndex.value = (currentImageIndex.value + 1) % imageIds.size
    }
}
