/*
 * Shows a fixed start-aligned label inside a Row, styled only by the colour and font family the
 * caller passes.
 */
package com.dorlerio.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Callable only within a Row's content, as a RowScope extension.
 */
@Composable
fun RowScope.BlockSocialMediaLabel(
    textColor: Color,
    mainFont: FontFamily,
) {

    Text(
        "block social media now",
        color = textColor,
        fontSize = 20.sp,
        fontFamily = mainFont,
        textAlign = TextAlign.Start,
    )
}
