/*
 * Builds a black Button whose click, through OPScreenRequestPopupAction, hides the dialog flag and
 * then calls requestPopUpWindowPermission; the caller supplies the row content.
 */
package com.dorlerio.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun OPScreenGrantButton(
    state: MutableState<Boolean>,
    permission: OverlayPermission,
    content: @Composable RowScope.() -> Unit
) {
    // Keyed on both state and permission, so a new action is built only when either instance
    // changes.
    val action = remember(state, permission) {
        OPScreenRequestPopupAction(permission, state)
    }
    Button(
        onClick  = action,
        colors   = ButtonDefaults.buttonColors(
            containerColor         = Color.Black,
            contentColor           = Color.Black
        ),
        content  = content
    )
}
