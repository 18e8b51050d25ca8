/*
 * Renders the dismiss button of the blocked-apps explanation dialog as a composable function
 * object. Clicking it calls onDismiss, and its label is drawn by
 * BlockedAppsExplanationButtonContent.
 */
package com.dorlerio

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

class BlockedAppsExplanationButton(
    private val onDismiss: () -> Unit,
    private val mainFont: FontFamily
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = onDismiss,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Black,
                contentColor = Color.Black
            ),
            content = { BlockedAppsExplanationButtonContent(mainFont)(this) }
        )
    }
}
