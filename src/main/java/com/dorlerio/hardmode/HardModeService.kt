/*
 * Foreground service that polls once a second for the app most recently moved to the foreground
 * and opens BlockScreenHM whenever that package is in the saved "checked_apps" set. A package
 * unlocked through BlockScreenHM is marked in appStates and left alone until an app outside the
 * set comes to the foreground, which clears the mark. The loop runs on a main-thread Handler and
 * is (re)started by onStartCommand. onTaskRemoved schedules a restart one second later.
 * onStartCommand stops NotificationService and onDestroy starts it again.
 */
package com.dorlerio.hardmode

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.dorlerio.BaseSetup
import com.dorlerio.MainActivity
import com.dorlerio.NotificationService
import com.dorlerio.R

class HardModeService : Service() {

    /**
     * Both the runnable and onStartCommand use this main-looper handler, so the loop and every
     * appStates change run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the app seen on the previous tick, so its bypass can be cleared once the user leaves
     * it.
     */
    private var previousForegroundApp: String? = ""
    /**
     * Maps a package to true while its block is bypassed; onAppUnlocked sets it and the loop
     * resets it to false on leaving.
     */
    private val appStates = HashMap<String, Boolean>()
    private var shouldContinue = true
    private var unApp: String? = null
    private var unState: Boolean? = null

    /**
     * onCreate and onStartCommand share this ID, so the second startForeground replaces the same
     * notification.
     */
    private val NOTIFICATION_ID = 3
    private val NOTIFICATION_CHANNEL_ID = "AppWatcherServiceHMChannel"

    private val runnable = object : Runnable {
        override fun run() {
            val sharedPref = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
            val areDefaultBlocksSet = sharedPref.getBoolean("areDefaultBlocksSet", false)
            // setDefaultAppBlocks runs only while areDefaultBlocksSet is unset, so later ticks
            // skip it.
            if(!areDefaultBlocksSet) {
                val setup = BaseSetup()
                setup.setDefaultAppBlocks(context = this@HardModeService)

                with(sharedPref.edit()) {
                    putBoolean("areDefaultBlocksSet", true)
                    apply()
                }
            }
            // Both sets are read again on every tick, so changes to checked_apps take effect
            // within about a second without restarting the service.
            val checkedPackages = getSavedCheckboxStates(context = this@HardModeService)
            val currentForegroundApp = getForegroundApp(context = this@HardModeService)
            if (checkedPackages.contains(currentForegroundApp)) {
                // Example: unlocking package A sets appStates[A]=true, so ticks skip it; switching
                // to an unchecked app sets it back to false, and reopening A blocks again.
                val hasUserBypassed = appStates[currentForegroundApp] == true
                if (!hasUserBypassed) {
                    previousForegroundApp = currentForegroundApp
                    if (currentForegroundApp != null) {
                        triggerBlockScreen(currentForegroundApp)
                    }
                } else {
                    previousForegroundApp = currentForegroundApp
                }
            } else {
                // Once previousForegroundApp becomes null, this branch does nothing until a
                // checked app is seen again.
                if (previousForegroundApp != null) {
                    appStates[previousForegroundApp!!] = false
                    previousForegroundApp = currentForegroundApp
                }
            }
            // Rescheduling at the end keeps one pending callback per loop, which is what
            // removeCallbacks in onStartCommand and onDestroy clears.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Walks every usage event from the last hour and keeps the package of the latest
     * MOVE_TO_FOREGROUND; returns null when that window has no such event.
     */
    fun getForegroundApp(context: Context): String? {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val endTime = System.currentTimeMillis()
        val beginTime = endTime - 1000 * 60 * 60 // Last 1 hour
        val usageEvents = usageStatsManager.queryEvents(beginTime, endTime)
        val event = UsageEvents.Event()
        var lastForegroundApp: String? = null
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                lastForegroundApp = event.packageName
            }
        }
        return lastForegroundApp
    }

    fun getSavedCheckboxStates(context: Context): Set<String> {
        // Access SharedPreferences
        val sharedPreferences = context.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)
        return sharedPreferences.getStringSet("checked_apps", emptySet()) ?: emptySet()
    }

    private fun triggerBlockScreen(appPackageName: String?) {
        val intent = Intent(this, BlockScreenHM::class.java)
        // For "com.dorlerio", SINGLE_TOP reuses a BlockScreenHM already on top instead of clearing
        // and recreating it; every other package gets CLEAR_TOP.
        if(appPackageName != "com.dorlerio") {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        } else {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // BlockScreenHM reads this extra as appPackageName and sends it back with the unlock.
        intent.putExtra("app_package", appPackageName)
        startActivity(intent)
    }

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()
        val notification = createNotification()

        // A started foreground service must call startForeground promptly, so it is done here and
        // again in onStartCommand.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)

        // Keep a single polling loop even when the service is started repeatedly
        handler.removeCallbacks(runnable)
        // Removing first keeps one loop; post runs the first tick immediately instead of after a
        // second.
        handler.post(runnable)
        // Pairs with onDestroy, which starts NotificationService again.
        stopService(Intent(this, NotificationService::class.java)) // Stop other service
        val unlockedApp = intent?.getStringExtra("unlocked_app")
        // On a sticky restart the intent is null, so unlockState is null and no unlock is applied.
        val unlockState = intent?.getBooleanExtra("unlock_state", false)

        unApp = unlockedApp
        unState = unlockState

        if (unlockedApp != null && unlockState == true) {
            onAppUnlocked(unlockedApp)
        }

        return START_STICKY // Keeps service running if killed
    }

    private fun onAppUnlocked(appPackageName: String) {
        appStates[appPackageName] = true
    }

    private fun createNotificationChannel() {
        val name = "Social media block is on"
        val importance = NotificationManager.IMPORTANCE_HIGH

        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
        // Re-creating a channel with the same ID on every start leaves an existing channel's
        // importance and sound settings unchanged.
        channel.setSound(null, null) // No sound
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }


    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 (S); older versions pass
        // no flags.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle("Social media block is ON")
            .setSmallIcon(R.drawable.notifications_logo)
            .setContentIntent(pendingIntent)
            .setShowWhen(false)
            .build()
    }

    /**
     * When the task is swiped away, an alarm restarts this service about one second later.
     * FLAG_ONE_SHOT makes the PendingIntent single-use, and ELAPSED_REALTIME does not wake a
     * sleeping device.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        val restartServiceIntent = Intent(applicationContext, HardModeService::class.java).apply {
            setPackage(packageName)
        }
        val restartServicePendingIntent = PendingIntent.getService(
            this, 1, restartServiceIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmService = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmService.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            restartServicePendingIntent
        )
    }

    /**
     * Removing all callbacks ends the polling loop before NotificationService is started again.
     */
    override fun onDestroy() {
        shouldContinue = false
        handler.removeCallbacksAndMessages(null)
        stopForeground(true)
        startService(Intent(this, NotificationService::class.java))
        super.onDestroy()
    }
}
