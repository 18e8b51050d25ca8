/*
 * Dismisses the notification-permission explanation and opens the system notification-listener
 * settings. It then sets the activity's BDN_CHECK state to true.
 */
package com.dorlerio

import android.content.Intent
import android.provider.Settings

class NotificationPermissionExplanationDismiss(
    private val close: () -> Unit,
    private val activity: NewSettingsActivity
) : () -> Unit {
    override fun invoke() {
        close()
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        activity.startActivity(intent)
        activity.BDN_CHECK.value = true
    }
}
