/*
 * Shows the block screen that follows an upward swipe on the overlay. When the user unlocks, it
 * stops AppWatcherServiceSK, restarts OverlayService, opens the blocked app by its package and
 * then closes itself.
 */
package com.dorlerio.scrollkillerfeature

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import com.dorlerio.BaseBlockScreenActivity

class DorleRioScreen : BaseBlockScreenActivity() {
    private lateinit var appPackageName: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The package comes from the "app_package" extra that OverlayService.onSwipeUp sets, and
        // it is empty when the extra is missing. launchApp falls back to the com.dorlerio launch
        // intent whenever no launch intent exists for this package.
        appPackageName = intent.getStringExtra("app_package") ?: ""
        setContent {
            Back(onUnlockClicked = { onUnlocked(this@DorleRioScreen) })
        }
    }

    fun onUnlocked(context: Context) {
        context.stopService(Intent(context, AppWatcherServiceSK::class.java))
        startService(Intent(this, OverlayService::class.java))
        launchApp(context)
        finish()
    }

    private fun launchApp(context: Context) {
        val packageManager: PackageManager = context.packageManager
        val appIntent = packageManager.getLaunchIntentForPackage(appPackageName)
        if (appIntent != null) {
            context.startActivity(appIntent)
        } else {
            context.startActivity(packageManager.getLaunchIntentForPackage("com.dorlerio"))
        }
    }
}
