/*
 * Shows the fixed manual-block explanation at 17 sp in mainFont; with no color passed, Text takes
 * the surrounding content color.
 */
package com.dorlerio

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
internal fun ShowExplanatoryDialogForManualBlockText(mainFont: FontFamily) {
    // Each \n\n pair puts a blank line between the three paragraphs.
    Text(
        text = "Instantly blocks social media.\n\nTo unblock social media, you will need to hold a button for 17 seconds.\n\nUnblock button will appear after opening social media apps.",
        fontSize = 17.sp,
        fontFamily = mainFont
    )
}
