/*
 * Draws the white "Got it" label, in the given font, as the explanation button's content.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * Works as Button's RowScope-receiver content because Kotlin function types treat a receiver and a
 * first parameter as interchangeable.
 */
class ShowUnlockTimeExplanationButtonLabel(private val mainFont: FontFamily) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = "Got it",
            color = Color.White,
            fontSize = 20.sp,
            fontFamily = mainFont,
        )
    }
}
