/*
 * Success callback that stores the received Offerings in state without touching any loading flag.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.Offerings

private class SettingsScreenSetOfferings(private val offerings: MutableState<Offerings?>) : (Offerings) -> Unit {
    override fun invoke(newOfferings: Offerings) {
        offerings.value = newOfferings
    }
}
