/*
 * Shows the fixed note that the minimum time is seven seconds, in the given font at 17 sp.
 */
package com.dorlerio

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class ShowUnlockTimeExplanationText(private val mainFont: FontFamily) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This Text comes from material, not material3 like the button files.
        Text(
            "To ensure that you have time to really think about your action " +
                    "the min. time is 7 seconds.",
            fontSize = 17.sp, fontFamily = mainFont
        )
    }
}
