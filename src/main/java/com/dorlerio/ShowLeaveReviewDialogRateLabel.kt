/*
 * Draws the white 20 sp "Rate" caption in mainFont with 2 dp padding; it has no click handler of
 * its own.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ShowLeaveReviewDialogRateLabel(mainFont: FontFamily) {
    // The 2 dp padding adds space on every side of the text.
    Text(
        text = "Rate",
        modifier = Modifier.padding(2.dp),
        color = Color.White,
        fontSize = 20.sp,
        fontFamily = mainFont
    )
}
