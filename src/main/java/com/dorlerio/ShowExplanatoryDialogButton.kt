/*
 * Black button whose tap calls onDismiss directly, showing ExplanatoryDialogGotItLabel in
 * mainFont.
 */
package com.dorlerio

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

@Composable
internal fun ShowExplanatoryDialogButton(
    onDismiss: () -> Unit,
    mainFont: FontFamily
) {
    // The content color equals the black container, so the label inside must set its own visible
    // color.
    Button(
        onClick = onDismiss,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Black,
            contentColor = Color.Black
        )
    ) {
        ExplanatoryDialogGotItLabel(mainFont)
    }
}
