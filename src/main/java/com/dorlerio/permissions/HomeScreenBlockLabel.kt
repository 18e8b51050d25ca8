/*
 * Renders one start-aligned 20 sp line of fixed wording in the caller's color and font. As a
 * RowScope extension, it can only be called inside a Row.
 */
package com.dorlerio.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.HomeScreenBlockLabel(textColor: Color, mainFont: FontFamily) {
    Text(
        text  = "block social media now",
        color = textColor,
        fontSize = 20.sp,
        fontFamily = mainFont,
        textAlign = TextAlign.Start
    )
}
