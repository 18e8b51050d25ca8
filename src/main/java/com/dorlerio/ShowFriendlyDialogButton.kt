/*
 * Renders a black button holding the white label only once the shared flag is true; clicking it
 * calls the supplied dismiss callback.
 */
package com.dorlerio

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

@Composable
fun showFriendlyDialogButton(
    showConfirmButton: MutableState<Boolean>,
    onDismiss: () -> Unit,
    mainFont: FontFamily,
) {
    // Reading the state here makes this recompose when the flag is set, so the button appears with
    // no other trigger.
    if (showConfirmButton.value){
        Button(
            onClick = onDismiss,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Black,
                contentColor = Color.Black,
            )
        ) {
            showFriendlyDialogButtonLabel(mainFont)
        }
    }
}
