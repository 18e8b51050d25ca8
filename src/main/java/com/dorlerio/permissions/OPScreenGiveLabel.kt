/*
 * Draws fixed 23 sp label text in the bold font. As a RowScope extension, it is placed inside a
 * Row or button content.
 */
package com.dorlerio.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.OPScreenGiveLabel(fontBold: FontFamily) {
    // No color is set, so the text takes the surrounding content color.
    Text(
        text = "Give permission",
        fontSize = 23.sp,
        fontFamily = fontBold
    )
}
