/*
 * Draws the white "blocked apps" label at 20sp in the caller's font; the RowScope receiver means
 * it can only be called inside a Row.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.SettingsScreenBlockedAppsLabel(mainFont: FontFamily) {
    Text(
        text = "blocked apps",
        color = Color.White,
        fontSize = 20.sp,
        fontFamily = mainFont,
    )
}
