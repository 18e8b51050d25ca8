/*
 * Pay button label in the bold pay font at 20sp, with its text chosen from the user's purchase
 * history.
 */
package com.dorlerio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.SettingsScreenPayButtonLabel(payButtonFontBold: FontFamily) {
    // Users with no earlier purchase see the 14-day free trial text; anyone who has purchased
    // before sees the Pro text.
    if (!SubscriptionManager.hasMadePurchaseBefore())
        Text(
            text = "start 14-day free trial",
            fontSize = 20.sp,
            fontFamily = payButtonFontBold,
        )
    else
        Text(
            text = "Get DorleRio Pro",
            fontSize = 20.sp,
            fontFamily = payButtonFontBold,
        )
}
