/*
 * Private composable that draws the white "manage quotes" label at 20sp in the passed font; the
 * RowScope receiver means it can only be used inside a Row.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.SettingsScreenManageQuotesLabel(mainFont: FontFamily) {
    Text(
        text = "manage quotes",
        color = Color.White,
        fontSize = 20.sp,
        fontFamily = mainFont,
    )
}
