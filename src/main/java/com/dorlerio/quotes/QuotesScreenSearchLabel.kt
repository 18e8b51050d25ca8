/*
 * Composable that draws gray "Search" text at 24 sp in the given font, sized to fit a field's
 * label or placeholder slot.
 */
package com.dorlerio.quotes

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

internal class QuotesScreenSearchLabel(private val mainFont: FontFamily) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "Search",
            color = Color.Gray,
            fontSize = 24.sp, fontFamily = mainFont
        )
    }
}
