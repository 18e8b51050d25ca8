/*
 * Black button for the manual-block explanation: a tap calls onDismiss, and the label inside shows
 * white "Got it" text.
 */
package com.dorlerio

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

@Composable
internal fun ShowExplanatoryDialogForManualBlockButton(
    onDismiss: () -> Unit,
    mainFont: FontFamily
) {
    Button(
        onClick = onDismiss,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Black,
            contentColor = Color.Black
        )
    ) {
        // The label sets White explicitly, which overrides the black contentColor given above.
        ShowExplanatoryDialogForManualBlockLabel(mainFont)
    }
}
