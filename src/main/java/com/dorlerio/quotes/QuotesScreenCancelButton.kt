/*
 * Draws a square-cornered Cancel button in the given font that closes the type-in window and
 * clears the typed text, the same two state changes the dismiss callback makes.
 */
package com.dorlerio.quotes

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

internal class QuotesScreenCancelButton(
    private val showTypeInWindow: MutableState<Boolean>,
    private val userText: MutableState<String>,
    private val mainFont: FontFamily,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color.White,
        )

        // Keying remember on both state objects keeps one onClick lambda across recompositions and
        // builds a new one only when either state object is replaced.
        Button(
            onClick = remember(showTypeInWindow, userText) {
                {
                    showTypeInWindow.value = false
                    userText.value = ""
                }
            },
            shape = RoundedCornerShape(0.dp),
            colors = colors) {
            Text(text = "Cancel",
                fontFamily = mainFont
            )
        }
    }
}
