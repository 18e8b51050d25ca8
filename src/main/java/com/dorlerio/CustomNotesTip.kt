package com.dorlerio

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * Gray, smaller hint shown with the custom notes field, suggesting it be used as a to-do list.
 */
@Composable
fun CustomNotesTip(mainFont: FontFamily) {
    // Show a tip that says you can use the custom notes form as a todo list
    Text(
        text = "Your custom notes\ntip: use this as a to-do list",
        color = Color.Gray,
        fontSize = 17.sp,
        fontFamily = mainFont
    )
}
