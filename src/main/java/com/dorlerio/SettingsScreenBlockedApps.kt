/*
 * Handles a tap on the blocked-apps setting, either raising the blocked-apps dialog flag or
 * opening AppListActivity, depending on mode and running services.
 */
package com.dorlerio

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK

class SettingsScreenBlockedApps(
    private val isHardModeEnabled: Boolean,
    private val activity: NewSettingsActivity,
    private val context: Context,
    private val showBlockedAppsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Any one condition is enough; because || short-circuits, the service checks run only when
        // hard mode is off.
        if (isHardModeEnabled ||
            activity.isServiceRunning(activity, AppWatcherService::class.java) ||
            activity.isServiceRunning(activity, AppWatcherServiceSK::class.java)
        ) {
            showBlockedAppsDialog.value = true
        } else {
            val intent = Intent(context, AppListActivity::class.java)
            context.startActivity(intent)
        }
    }
}
