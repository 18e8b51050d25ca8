package com.dorlerio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * The parameter named size is the DrawScope itself, so size.size is the canvas size.
 */
class CustomButtonFillDrawer(private val animationController: Animatable<Float, AnimationVector1D>) : (DrawScope) -> Unit {
    override fun invoke(size: DrawScope) {
        // Fill width scales with the controller, e.g. 300 px wide at value 0.5 gives a 150 px bar.
        val fillWidth = size.size.width * animationController.value
        size.drawRect(
            color = Color.White,
            size = Size(fillWidth, size.size.height)
        )
    }
}
