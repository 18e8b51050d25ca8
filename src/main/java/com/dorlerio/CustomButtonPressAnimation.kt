/*
 * While pressed, drains the animated value linearly to zero over a preference-set number of
 * seconds and reports completion; on release it jumps back to full.
 */
package com.dorlerio

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

suspend fun customButtonPressAnimation(
    isPressed: MutableState<Boolean>,
    animationController: Animatable<Float, AnimationVector1D>,
    activity: BaseBlockScreenActivity,
    context: Context,
    onAnimationFinished: () -> Unit
) {
    if (isPressed.value) {
        // Suspends until the animation ends; a preference value of 3 gives a 3000 ms drain.
        animationController.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = activity.getNumberFromPreferences(context)*1000,
                easing = LinearEasing
            )
        )
        // The callback fires only once the value has actually reached zero.
        if (animationController.value == 0f) {
            onAnimationFinished()
        }
    } else {
        // Reset instantly when button is released
        animationController.snapTo(1f)
    }
}
