/*
 * Shows the message that the time can't be changed while the block is on, as 17sp text in the font
 * passed in.
 */
package com.dorlerio

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class CantChangeTimeDialogText(
    private val mainFont: FontFamily
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "Time can't be changed when the block is ON",
            fontSize = 17.sp,
            fontFamily = mainFont
        )
    }
}
