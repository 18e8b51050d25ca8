package com.dorlerio

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.purchaseWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Settings screen; keeps subscription, block-screen and notification-blocker state in Compose
 * state so SettingsScreen recomposes when it changes.
 */
class NewSettingsActivity : ComponentActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    private var isSKBlockServiceEnabled = false
    private var isManualBlockServiceEnabled = false
    private lateinit var blockScreenType : String
    private val isProEnabled = mutableStateOf(false)

    private val isNotificationBlockEnabled = mutableStateOf(false)
    private var isAfterPurchase = false

    val BDN_CHECK = mutableStateOf(false)

    private val CAMERA_REQUEST_CODE = 101

    private val mirrorSwitchState: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The incoming savedInstanceState is ignored and an empty Bundle is passed instead, so the
        // framework restores no saved view or fragment state after recreation.
        super.onCreate(bundleOf())

        isProEnabled.value = SubscriptionManager.checkSubscriptionStatus(
            this,
            { },
            { }
        )


        sharedPreferences = getSharedPreferences("app_preferences", MODE_PRIVATE)
        val hasShownSplashOnce = sharedPreferences.getBoolean("wasSyncProUpdate", false)

        // The sync runs only while "wasSyncProUpdate" is unset; whatever sets that flag is outside
        // this class, so until it does, the sync repeats on every create.
        if (!hasShownSplashOnce) {
            CoroutineScope(Dispatchers.Main).launch {
                SubscriptionManager.sync2(this@NewSettingsActivity)
            }
        }
        val blockScreenType = BlockScreenType(this)
        this.blockScreenType = blockScreenType.getBlockScreenType()
        mirrorSwitchState.value = this.blockScreenType == blockScreenType.MIRROR_TYPE


        // Without notification access the toggle always reads false, whatever state was saved.
        isNotificationBlockEnabled.value =
            if (!isNotificationServiceEnabled(this)) false else getNotificationBlockerState()

        setContent {
            SettingsScreen()
        }
    }

    private fun handlePurchase(pkg: Package) {
        // Handle the purchase logic here
        Purchases.sharedInstance.purchaseWith(
            PurchaseParams.Builder(this, pkg).build(),
            { _, _ -> },
            { _, _ -> recreate() }
        )

    }

    fun saveNumberToPreferences(context: Context, number: Int) {
        val sharedPref = context.getSharedPreferences("user_preferences", MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putInt("user_number", number)
        // apply() writes to disk in the background, so a read right after this call in the same
        // process already sees the new value but a crash may lose it.
        editor.apply() // Async save
    }

    // Function to retrieve number from SharedPreferences (default: 17)
    fun getNumberFromPreferences(context: Context): Int {
        val sharedPref = context.getSharedPreferences("user_preferences", MODE_PRIVATE)
        return sharedPref.getInt("user_number", 17)
    }


    override fun onResume() {
        super.onResume()
        isSKBlockServiceEnabled = sharedPreferences.getBoolean("skBlockServiceEnabled", false)
        isManualBlockServiceEnabled =
            sharedPreferences.getBoolean("manualBlockServiceEnabled", false)
        // Raises a stored value below 7 to 7; a missing key reads as 17 and is left alone.
        if (getNumberFromPreferences(this) < 7) {
            saveNumberToPreferences(this, 7)
        }

        // Fetch the state of the blocker immediately
        isNotificationBlockEnabled.value =
            if (!isNotificationServiceEnabled(this)) false else getNotificationBlockerState()

        // If the service is enabled, check the state of the toggle
        if (BDN_CHECK.value && isNotificationServiceEnabled(this)) {
            // Save state
            isNotificationBlockEnabled.value = true
            saveNotificationBlockerState(true)
            BDN_CHECK.value = false
        }
        else{
            BDN_CHECK.value = false
        }

        // Re-read on every resume so a purchase completed elsewhere shows up without restarting
        // the activity.
        isProEnabled.value = SubscriptionManager.isProActive(this)
    }

    // run when activity stops running in background
    override fun onPause() {
        super.onPause()
        if (getNumberFromPreferences(this) < 7) {
            saveNumberToPreferences(this, 7)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (getNumberFromPreferences(this) < 7) {
            saveNumberToPreferences(this, 7)
        }
    }

    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // On newer Android versions getRunningServices returns only this app's own services, which
        // is enough for checking its own service classes.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true // Service is running
            }
        }
        return false // Service is not running
    }


    /**
     * Opens a browser with the selected URL.
     */
    fun openBrowser(context: Context, url: String) {
        // startActivity throws if no app can handle the URL.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    object CustomColors {
        val LightPurple = Color(0xFFC4C4FE)
        val DarkPurple = Color(0xFF9C9CFB)
        val GrayStart = Color(0xFF999999)
        val GrayEnd = Color(0xFF333333)
    }


}
