/*
 * Renders the explanation's dismiss button, which calls onDismiss on click and draws its label via
 * ShowUnlockTimeExplanationButtonLabel in the same font.
 */
package com.dorlerio

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

class ShowUnlockTimeExplanationButton(
    private val onDismiss: () -> Unit,
    private val mainFont: FontFamily
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Content color is black, but the label sets its own text color to white.
        Button(
            onClick = onDismiss,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.Black),
            content = ShowUnlockTimeExplanationButtonLabel(mainFont),
        )
    }
}
