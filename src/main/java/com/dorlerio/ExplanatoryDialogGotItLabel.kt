/*
 * Supplies the white 20sp "Got it" label, and as a RowScope extension it can only be called inside
 * Row-like content such as a Button's content lambda.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ExplanatoryDialogGotItLabel(mainFont: FontFamily) {
    // Display text saying "Got it"
    Text(
        text = "Got it",
        color = Color.White,
        fontSize = 20.sp,
        fontFamily = mainFont
    )
}
