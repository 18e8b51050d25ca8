/*
 * Shows the fixed caption as white 20 sp text in the given font, callable only inside row content
 * such as a button's.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.showFriendlyDialogButtonLabel(
    mainFont: FontFamily
) {
    Text(
        text = "I UNDERSTAND",
        color = Color.White,
        fontSize = 20.sp,
        fontFamily = mainFont
    )
}
