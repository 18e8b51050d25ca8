/*
 * Draws a white bar from the left edge whose width follows the animated value, for use as a draw
 * callback.
 */
package com.dorlerio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

class CustomButtonFillDrawer(private val animationController: Animatable<Float, AnimationVector1D>) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // At value 0.5 on a 200 px wide area, the fill is 100 px.
        val fillWidth = drawScope.size.width * animationController.value
        drawScope.drawRect(
            color = Color.White,
            size = Size(fillWidth, drawScope.size.height)
        )
    }
}
