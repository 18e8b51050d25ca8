package com.dorlerio.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the overlay permission dialog.
object `ComposableSingletons$OverlayPermissionKt` {

    /**
     * Button label for the action that opens system settings; RowScope receiver means it is meant
     * as a button's content slot, with white text at 18sp.
     */
    internal var `lambda-1`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -885640723,
        tracked = false,
        block = @Composable { _: RowScope ->

            Text(
                text = "Go to Settings",
                color = Color.White,
                fontSize = 18.sp,
            )
        }
    )

    /**
     * Cancel button label styled identically to the settings label so both buttons match.
     */
    internal var `lambda-2`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -210480597,
        tracked = false,
        block = @Composable { _: RowScope ->

            Text(
                text = "Cancel",
                color = Color.White,
                fontSize = 18.sp,
            )
        }
    )

    /**
     * Dialog body text; tracked = false because the lambda captures no state.
     */
    internal var `lambda-3`: @Composable () -> Unit = composableLambdaInstance(
        key = 961265753,
        tracked = false,
        block = @Composable {

            // Names both popup permissions because the app needs each one granted, not just the
            // first.
            Text(
                text = "To make sure the app works properly, allow both permissions: \"Display popup window\" " +
                        "and \"Display popup window while in background.\" These permissions are essential for " +
                        "the app's optimal performance.",
                fontSize = 17.sp,
            )
        }
    )

    // The Compose plugin already makes each block a composable lambda, which is taken as it is:
    // wrapping it again, or a checked cast to a function type, fails on its arity at run time.
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    private fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: Any): T = block as T
}
