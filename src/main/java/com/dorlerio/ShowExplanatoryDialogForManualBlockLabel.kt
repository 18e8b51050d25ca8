/*
 * Draws the white 20 sp "Got it" caption in mainFont; the RowScope receiver limits calls to Row
 * content such as a Button's body.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ShowExplanatoryDialogForManualBlockLabel(
    mainFont: FontFamily
) {
    Text(
        text = "Got it",
        color = Color.White,
        fontSize = 20.sp,
        fontFamily = mainFont
    )
}
