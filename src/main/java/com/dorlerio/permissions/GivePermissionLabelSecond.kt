/*
 * Renders the same text, size and bold font as GivePermissionLabel, inside a Row; the two differ
 * only by name.
 */
package com.dorlerio.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.GivePermissionLabelSecond(
    fontBold: FontFamily,
) {

    Text(
        "Give permission",
        fontSize = 23.sp,
        fontFamily = fontBold,
    )
}
