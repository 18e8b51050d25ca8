/*
 * Cancels notifications posted by selected apps while a paid plan is active and the blocker switch
 * is on. A package matches if it is in a fixed default list or in the checked_apps set saved in
 * preferences. The switch is reread for each notification, but the saved set is read only once per
 * service instance.
 */
package com.dorlerio

import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class NotificationBlockerService : NotificationListenerService() {
    private val monitoredDefault = listOf(
        "com.instagram.android", // Instagram
        "com.google.android.youtube", // YouTube
        "com.facebook.katana", // Facebook
        "com.facebook.lite", // Facebook Lite
        "com.twitter.android", // Twitter
        "com.snapchat.android", // Snapchat
        "com.zhiliaoapp.musically", // TikTok
        "com.ss.android.ugc.trill", // TikTok
        "com.instagram.barcelona", // Threads
        "com.kwai.video", // Kwai
        "com.reddit.frontpage" // Reddit
    )
    private val monitoredApps: Set<String> by lazy {
        getSavedCheckboxStates()
    }

    /**
     * All three checks must pass; a notification from any other package, or one posted while the
     * plan or the switch is off, is left alone.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val isProActive = SubscriptionManager.isProActive(this)

        if (isProActive) {
            if (monitoredDefault.contains(sbn.packageName) || monitoredApps.contains(sbn.packageName)) {
                val notificationBlockerState = getNotificationBlockerState()

                if (notificationBlockerState) {
                    cancelNotification(sbn.key)
                }
            }
        }
    }

    private fun getSavedCheckboxStates(): Set<String> {
        val sharedPreferences = getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)
        // A null set from preferences becomes an empty set.
        return sharedPreferences.getStringSet("checked_apps", emptySet()) ?: emptySet()
    }

    private fun getNotificationBlockerState(): Boolean {
        val sharedPreferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean("isNotificationBlockerEnabled", false)
    }
}
