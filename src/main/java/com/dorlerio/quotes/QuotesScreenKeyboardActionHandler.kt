package com.dorlerio.quotes

import androidx.compose.foundation.text.KeyboardActionScope

/**
 * Shared no-op keyboard action handler for the search field.
 */
internal object QuotesScreenKeyboardActionHandler : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // Keyboard actions need no handling here.
    }
}
