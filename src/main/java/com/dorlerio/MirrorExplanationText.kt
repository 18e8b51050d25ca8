/*
 * Explains the mirror feature as 17sp text in the font passed in. The message says that the front
 * camera turns the block screen's background into a mirror.
 */
package com.dorlerio

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class MirrorExplanationText(
    private val mainFont: FontFamily
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "Inspired by David Goggins's technique for improvement and discipline. Background of the Block screen becomes a mirror using front camera.",
            fontSize = 17.sp,
            fontFamily = mainFont
        )
    }
}
