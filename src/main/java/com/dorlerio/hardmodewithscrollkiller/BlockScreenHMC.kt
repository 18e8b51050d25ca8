/*
 * Shows a block screen for the package named in the app_package extra. Unlocking tells
 * HardModeServiceC to mark that package unlocked, opens the package's launcher activity, starts
 * OverlayServiceC and closes the screen.
 */
package com.dorlerio.hardmodewithscrollkiller

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import com.dorlerio.BaseBlockScreenActivity

class BlockScreenHMC : BaseBlockScreenActivity() {
    private lateinit var appPackageName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra still sets the field, so unlockApp never reads an uninitialized
        // lateinit.
        appPackageName = intent.getStringExtra("app_package") ?: ""

        setContent {
            Back(onUnlockClicked = {
                unlockApp(this)
            })
        }
    }

    fun unlockApp(context: Context) {

        val intent = Intent(this, HardModeServiceC::class.java)
        val pm: PackageManager = context.packageManager
        val launchIntent = pm.getLaunchIntentForPackage(appPackageName)

        // HardModeServiceC marks the package unlocked only when both extras are present and the
        // state is true.
        intent.putExtra("unlocked_app", appPackageName)
        intent.putExtra("unlock_state", true)
        startService(intent)

        // getLaunchIntentForPackage returns null for packages with no launcher activity; then no
        // app is opened, and the overlay still starts and the screen still closes.
        if (launchIntent != null) context.startActivity(launchIntent)

        startService(Intent(this, OverlayServiceC::class.java))

        finish()
    }

}
