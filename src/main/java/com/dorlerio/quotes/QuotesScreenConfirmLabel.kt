/*
 * Row-scoped composable content that shows Confirm in the given font; the RowScope argument is
 * accepted but unused.
 */
package com.dorlerio.quotes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

internal class QuotesScreenConfirmLabel(
    private val mainFont: FontFamily
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(text = "Confirm",
            fontFamily = mainFont
        )
    }
}
