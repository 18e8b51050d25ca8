/*
 * Failure callback for purchase calls that records the error message, clears the loading flag and
 * shows a short toast.
 */
package com.dorlerio

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.PurchasesError

private class SettingsScreenPurchaseError(
    private val activity: NewSettingsActivity,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>
) : (PurchasesError) -> Unit {
    override fun invoke(error: PurchasesError) {
        errorMessage.value = error.message
        isLoading.value = false
        // The toast text is fixed and names the internet connection, whatever error arrived.
        Toast.makeText(activity, "Internet connection required", Toast.LENGTH_SHORT).show()
    }
}
