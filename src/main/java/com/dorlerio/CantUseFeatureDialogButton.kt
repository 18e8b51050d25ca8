/*
 * Builds the "Got it" button for the can't-use-feature dialog, and clicking it just calls
 * onDismiss, so the caller decides what closing means.
 */
package com.dorlerio

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * contentColor is black like the container, so the Text sets its own white color; without it the
 * label would vanish into the background.
 */
@Composable
fun CantUseFeatureDialogButton(
    onDismiss: () -> Unit,
    mainFont: FontFamily
) {
    // Display a button that says "Got it" to dismiss the dialog
    Button(
        onClick = onDismiss,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Black,
            contentColor = Color.Black
        ),
        content = {
            Text(
                text = "Got it",
                color = Color.White,
                fontSize = 20.sp,
                fontFamily = mainFont
            )
        }
    )
}
