/*
 * No-op callback taking a purchase error and a success flag.
 */
package com.dorlerio

import com.revenuecat.purchases.PurchasesError

class HandlePurchaseCallback : (PurchasesError, Boolean) -> Unit {
    override fun invoke(error: PurchasesError, success: Boolean) {}
}
