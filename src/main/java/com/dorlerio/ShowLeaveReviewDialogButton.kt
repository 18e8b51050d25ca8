/*
 * White, padded button for declining a review: the button's own onClick and the clickable "No
 * thanks" label inside both call onDismiss.
 */
package com.dorlerio

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
internal fun ShowLeaveReviewDialogButton(
    onDismiss: () -> Unit,
    mainFont: FontFamily
) {
    Button(
        onClick = onDismiss,
        modifier = Modifier.padding(vertical = 11.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color.White
        )
    ) {
        ShowLeaveReviewDialogNoThanksLabel(onDismiss, mainFont)
    }
}
