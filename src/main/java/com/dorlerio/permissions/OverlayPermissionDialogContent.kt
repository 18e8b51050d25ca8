/*
 * Holds the Compose pieces of the overlay permission dialog as stored lambdas, so callers pass
 * them straight into slots: two button labels and the body text.
 */
package com.dorlerio.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the overlay permission dialog.
object OverlayPermissionDialogContent {

    /**
     * The RowScope receiver matches the content slot type of a Material3 Button, so it can be
     * passed there directly.
     */
    internal val goToSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Go to Settings",
            color = Color.White,
            fontSize = 18.sp,
        )
    }

    /**
     * Styled the same as goToSettingsLabel (white, 18sp); change both together to keep the buttons
     * consistent.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = Color.White,
            fontSize = 18.sp,
        )
    }

    /**
     * Dialog body text.
     */
    internal val popupPermissionsText: @Composable () -> Unit = {
        Text(
            text = "To make sure the app works properly, allow both permissions: \"Display popup window\" " +
                    "and \"Display popup window while in background.\" These permissions are essential for " +
                    "the app's optimal performance.",
            fontSize = 17.sp,
        )
    }
}
