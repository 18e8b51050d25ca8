/*
 * Shows the current buttonText value from the shared StateHolder as a 20sp left-aligned label, in
 * the caller's color and font.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Declared on RowScope, so it can only be called inside a Row's content.
 */
@Composable
fun RowScope.ButtonTextLabel(
    stateHolder: StateHolder,
    textColor: Color,
    mainFont: FontFamily
) {
    Text(
        text = stateHolder.buttonText.value,
        color = textColor,
        fontSize = 20.sp,
        fontFamily = mainFont,
        textAlign = TextAlign.Start,
    )
}
