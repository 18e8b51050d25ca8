/*
 * Success callback for an offerings fetch that stores the received Offerings in state and then
 * sets the loading flag to false.
 */
package com.dorlerio

import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.Offerings

private class SettingsScreenOfferingsLoaded(
    private val offerings: MutableState<Offerings?>,
    private val isLoading: MutableState<Boolean>
) : (Offerings) -> Unit {
    override fun invoke(newOfferings: Offerings) {
        offerings.value = newOfferings
        isLoading.value = false
    }
}
