/*
 * Screen that HardModeService opens over a blocked app. The callback passed to Back tells the
 * service the app is unlocked, relaunches that app and closes this screen.
 */
package com.dorlerio.hardmode

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import com.dorlerio.BaseBlockScreenActivity

class BlockScreenHM : BaseBlockScreenActivity() {

    private lateinit var appPackageName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appPackageName = intent.getStringExtra("app_package") ?: ""

        setContent {
            Back({ unlockApp(this) })
        }
    }

    private fun unlockApp(context: Context) {
        val intent = Intent(this, HardModeService::class.java)
        val packageManager = context.packageManager
        val appIntent = packageManager.getLaunchIntentForPackage(appPackageName)
        // These extras make HardModeService mark the package as bypassed in appStates, so its
        // polling loop stops reopening this screen while the app stays in front.
        intent.putExtra("unlocked_app", appPackageName)
        intent.putExtra("unlock_state", true)
        startService(intent)
        if (appIntent != null) context.startActivity(appIntent)
        finish()
    }
}
