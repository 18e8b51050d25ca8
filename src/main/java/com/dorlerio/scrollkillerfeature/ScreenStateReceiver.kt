package com.dorlerio.scrollkillerfeature

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Tracks whether the user is at the phone: the services that register it are started while the
 * user is present; screen off ends that, unlocking (or a screen on without a lock) starts it again.
 */
class ScreenStateReceiver : BroadcastReceiver() {
    private var userPresent = true

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> userPresent = false
            Intent.ACTION_SCREEN_ON -> userPresent =
                !(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
            Intent.ACTION_USER_PRESENT -> userPresent = true
        }
    }

    fun isUserPresent(): Boolean = userPresent
}
