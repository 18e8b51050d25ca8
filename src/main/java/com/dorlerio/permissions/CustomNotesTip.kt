/*
 * Shows a fixed two-line grey hint about custom notes; only the font family comes from the caller.
 */
package com.dorlerio.permissions

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
fun CustomNotesTip(
    mainFont: FontFamily,
) {

    Text(
        "Your custom notes\n" +
            "tip: use this as a to-do list",
        color = Color.Gray,
        fontSize = 17.sp,
        fontFamily = mainFont,
    )
}
