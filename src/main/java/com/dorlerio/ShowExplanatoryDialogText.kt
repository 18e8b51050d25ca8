/*
 * Shows the fixed explanation of swipe-pattern blocking at 17 sp in mainFont, taking its color
 * from the surrounding content.
 */
package com.dorlerio

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
internal fun ShowExplanatoryDialogText(mainFont: FontFamily) {
    // Three paragraphs, separated by the blank lines each \n\n makes.
    Text(
        text = "App's algorithm is checking for swiping patterns on social media to identify and block mindless scrolling.\n\nTo unblock social media, you will need to hold a button for 17 seconds.\n\nScreen sensitivity issues might rarely occur.",
        fontSize = 17.sp,
        fontFamily = mainFont
    )
}
