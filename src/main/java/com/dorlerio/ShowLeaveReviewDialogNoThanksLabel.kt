/*
 * Black 15 sp "No thanks" text in mainFont that is itself clickable and dismisses through
 * showLeaveReviewDialogDismissAction.
 */
package com.dorlerio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ShowLeaveReviewDialogNoThanksLabel(
    onDismiss: () -> Unit,
    mainFont: FontFamily
) {
    Text(
        text = "No thanks",
        modifier = Modifier.clickable(
            onClick = remember(onDismiss) { showLeaveReviewDialogDismissAction(onDismiss) }
        ),
        color = Color.Black,
        fontSize = 15.sp,
        fontFamily = mainFont
    )
}
