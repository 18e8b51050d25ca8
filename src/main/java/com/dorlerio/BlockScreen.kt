/*
 * Shows the block screen for the package passed as app_package. Its Back action unlocks: it stops
 * AppWatcherService and starts OverlayService when overlayServiceEnabled (default true) is set. It
 * then opens the blocked app, restarts NotificationService and finishes.
 */
package com.dorlerio

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import com.dorlerio.scrollkillerfeature.OverlayService

class BlockScreen : BaseBlockScreenActivity() {
    private lateinit var appPackageName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty package name.
        appPackageName = intent.getStringExtra("app_package") ?: ""

        setContent {
            Back { unlockApp(this@BlockScreen) }
        }
    }

    fun unlockApp(context: Context) {
        val intentService = Intent(this, AppWatcherService::class.java)
        val pm: PackageManager = context.packageManager
        val launchIntent = pm.getLaunchIntentForPackage(appPackageName)

        intentService.putExtra("unlocked_app", appPackageName)
        intentService.putExtra("unlock_state", true)
        stopService(intentService)

        val sharedPreferences = getSharedPreferences("app_preferences", MODE_PRIVATE)

        if (sharedPreferences.getBoolean("overlayServiceEnabled", true)) {
            val intent = Intent(this, OverlayService::class.java)
            startService(intent)
        }

        // Without a launch intent for the package, opens this app's own launch activity instead.
        if (launchIntent != null) {
            context.startActivity(launchIntent)
        } else {
            context.startActivity(pm.getLaunchIntentForPackage("com.dorlerio"))
        }

        // Stopping AppWatcherService made its onDestroy mark it disabled; NotificationService
        // resumes in its place.
        context.startService(Intent(context, NotificationService::class.java))
        finish()
    }
}
