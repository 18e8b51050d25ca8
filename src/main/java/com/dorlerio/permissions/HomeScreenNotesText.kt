/*
 * Shows fixed gray 17 sp text in the given font; the embedded newline splits it into two lines.
 */
package com.dorlerio.permissions

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
internal fun HomeScreenNotesText(mainFont: FontFamily) {
    // The color is fixed gray, not supplied by the caller.
    Text(
        text = "Your custom notes\n" +
                "tip: use this as a to-do list",
        color = Color.Gray,
        fontSize = 17.sp,
        fontFamily = mainFont
    )
}
