/*
 * Purchases error callback that discards the error and does nothing.
 */
package com.dorlerio

import com.revenuecat.purchases.PurchasesError

private object SettingsScreenIgnoreError : (PurchasesError) -> Unit {
    override fun invoke(error: PurchasesError) = Unit
}
