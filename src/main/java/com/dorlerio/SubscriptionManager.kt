/*
 * Tracks whether the user holds the RevenueCat "Pro" entitlement and mirrors it in two places: the
 * "app_preferences" SharedPreferences file and the in-memory isPro and hasMadePurchase flags.
 * checkSubscriptionStatus configures Purchases and fetches customer info asynchronously. When the
 * entitlement is inactive, it turns off the notification blocker flag before saving the state, so
 * isProActive can later answer without a network call. The sync methods push store purchases to
 * RevenueCat, and formatPrice normalises a store price string and caches it for later use.
 * Purchases must be configured (configureRevCat, checkSubscriptionStatus or sync) before sync2
 * touches Purchases.sharedInstance.
 */
package com.dorlerio

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.widget.Toast
import androidx.core.content.edit
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object SubscriptionManager {

    private const val API_KEY = "REVENUECAT_API_KEY"

    /**
     * Reads the value last written by saveSubscriptionState and returns false when nothing has
     * been saved yet, for example before the first successful status check.
     */
    fun isProActive(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

        return sharedPref.getBoolean("is_active", false)
    }

    /**
     * The status reaches the caller only through the callbacks: onError gets the error message and
     * onSuccess gets whether "Pro" is active. The returned Boolean is the constant false, set
     * before the request completes.
     */
    fun checkSubscriptionStatus(context: Context, onSuccess: (Boolean) -> Unit, onError: (String) -> Unit): Boolean {
        Purchases.configure(
            PurchasesConfiguration.Builder(context, API_KEY).build()
        )
        Purchases.sharedInstance.getCustomerInfoWith(
            onError = { error ->
                onError(error.message)
            },
            onSuccess = { customerInfo ->
                val isActive = customerInfo.entitlements.all["Pro"]?.isActive == true
                if(isPro && !isActive) {
                    // This branch runs only when the in-memory flag still says Pro but the server
                    // now says not, so a downgrade also resets the block screen type.
                    stopNotificationBlocker(context)
                    updateMirrorSwitchStateAndPreferences(context)
                }
                if(!isActive) {
                    // Any non-Pro result, not only a downgrade, writes
                    // isNotificationBlockerEnabled=false, so on a downgrade the flag is cleared
                    // twice.
                    stopNotificationBlocker(context)
                }
                isPro = isActive
                saveSubscriptionState(isActive, context)
                onSuccess(isActive)
                hasMadePurchase = customerInfo.entitlements.all.containsKey("Pro") // Stays true even if expired
            }
        )
        return false
    }

    /**
     * Same configuration as inside checkSubscriptionStatus and sync; sync2 relies on one of these
     * having run, because it uses Purchases.sharedInstance without configuring.
     */
    fun configureRevCat(context: Context) {
        Purchases.configure(PurchasesConfiguration.Builder(context, API_KEY).build())
    }

    /**
     * Moves a euro sign from either side to the end, for example "€ 2,49" becomes "2,49€" and
     * "2,49 €" becomes "2,49€". A null input falls back to the cached value, and whatever is
     * returned is written back as formattedPrice.
     */
    fun formatPrice(subscriptionPrice: String?, context: Context): String {
        val sharedPref = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        val price = if (subscriptionPrice != null) {
            val (priceValue, currency) = when {
                subscriptionPrice.startsWith("€") -> {
                    subscriptionPrice.drop(1).trim() to "€"
                }
                subscriptionPrice.endsWith("€") -> {
                    subscriptionPrice.dropLast(1).trim() to "€"
                }
                else -> {
                    subscriptionPrice to ""
                }
            }

            // Commas become dots only for the parse check; the returned string keeps priceValue
            // with its original comma.
            val cleaned = priceValue.replace(",", ".")
            if (cleaned.toDoubleOrNull() != null && currency == "€") {
                "$priceValue$currency"
            } else {
                subscriptionPrice
            }
        } else {
            null
        }
        // Only a null input reaches getSavedPrice, so a non-null price always overwrites the
        // cache.
        val final = price ?: getSavedPrice(sharedPref)
        sharedPref.edit {
            putString("formattedPrice", final)
        }
        return final
    }

    private fun getSavedPrice(sharedPref: SharedPreferences): String {
        // The default applies until formatPrice has cached a price; the elvis only turns the
        // nullable getString result into a non-null String.
        return sharedPref.getString("formattedPrice", "1.90€") ?: "1.90€"
    }

    /**
     * Suspends until syncPurchases reports success, then sets wasSyncProUpdate to true. When
     * isOnline is false, it only shows the Toast.
     */
    suspend fun sync2(
        context: Context,
    ) = suspendCancellableCoroutine { continuation ->
        Log.d("proupdate", "here")

        if (isOnline(context)) {
            Purchases.sharedInstance.syncPurchases(
                object : SyncPurchasesCallback {
                    override fun onSuccess(customerInfo: CustomerInfo) {
                        Log.d("proupdate", "success")

                        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                            .edit {
                                putBoolean("wasSyncProUpdate", true)
                            }
                        // Resuming after the edit means readers of the same preferences file see
                        // wasSyncProUpdate=true once sync2 returns.
                        continuation.resume(Unit)
                    }

                    override fun onError(error: PurchasesError) {
                    }
                },
            )
        } else {
            Toast.makeText(
                context,
                "Please connect to the internet and restart the app to load the new setup.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Helper to check internet connection
    private fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Only Wi-Fi, cellular and Ethernet transports count, and any other transport returns
        // false; having a transport does not prove the internet is reachable.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * Reconfigures Purchases and starts a sync with no callback, so completion and errors are not
     * observed here.
     */
    fun sync(
        context: Context,
    ) {
        Purchases.configure(
            PurchasesConfiguration.Builder(context, API_KEY).build()
        )
        Purchases.sharedInstance.syncPurchases()
    }


    // Functions for showing user if they are subscribed
    fun isProUser(): Boolean {
        // Reflects only this process: it is false after a restart until checkSubscriptionStatus
        // succeeds, even when isProActive already returns true.
        return isPro
    }

    fun hasMadePurchaseBefore(): Boolean {
        // Set only in checkSubscriptionStatus's success callback, so it is false until that call
        // completes in this process.
        return hasMadePurchase
    }

    /**
     * In-memory copy of the last known status, written by checkSubscriptionStatus and
     * saveSubscriptionState and read by the downgrade check.
     */
    internal var isPro = false
    internal var hasMadePurchase = false


    // Saves state to Shared Preferences
    internal fun saveSubscriptionState(state: Boolean, context: Context) {
        val sharedPref = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            putBoolean("is_active", state)
            // Updating isPro here keeps the preference and the in-memory flag equal after each
            // call.
            isPro = state
            apply()
        }
    }

    /**
     * Only writes isNotificationBlockerEnabled=false; whatever reads that flag has to act on it.
     */
    internal fun stopNotificationBlocker(context: Context) {
        val sharedPref = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean("isNotificationBlockerEnabled", false)
            apply()
        }
    }

    /**
     * Called only on a Pro-to-non-Pro transition in checkSubscriptionStatus, where it switches
     * blockScreenType to QUOTES_PACKAGE_TYPE.
     */
    internal fun updateMirrorSwitchStateAndPreferences(context: Context) {
        val preferenceEditor = BlockScreenType(context)
        preferenceEditor.blockScreenType = preferenceEditor.QUOTES_PACKAGE_TYPE
    }
}
