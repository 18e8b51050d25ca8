/*
 * Draws the "Got it" label inside the mirror explanation button, as white 20sp text in the font
 * passed in.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class MirrorExplanationButtonContent(
    private val mainFont: FontFamily
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = "Got it",
            color = Color.White,
            fontSize = 20.sp,
            fontFamily = mainFont
        )
    }
}
