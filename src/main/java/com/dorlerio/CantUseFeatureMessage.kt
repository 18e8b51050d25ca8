package com.dorlerio

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * Explains that the feature is unavailable in hard mode and that hard mode is turned off in
 * settings.
 */
@Composable
fun CantUseFeatureMessage(mainFont: FontFamily) {
    // Display text explaining that the user can't use this feature while in hard mode.
    Text(
        text = "You don't need to use this feature while you are in hard mode.\nHard mode can be turned off in settings.",
        fontSize = 17.sp,
        fontFamily = mainFont
    )
}
