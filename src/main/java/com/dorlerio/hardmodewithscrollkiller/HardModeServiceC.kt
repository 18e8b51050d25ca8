/*
 * Polls once a second on the main looper for the package most recently brought to the foreground.
 * It launches BlockScreenHMC while that package is in the saved checked set and not marked
 * unlocked. Unlock marks live in appStates: onStartCommand sets one when started with the
 * unlocked_app and unlock_state extras, and the loop clears it once the user leaves that package.
 * Leaving a checked package also stops OverlayServiceC. Each start re-posts the foreground
 * notification, applies default blocks once and stops two other services, and removing the task
 * schedules a restart.
 */
package com.dorlerio.hardmodewithscrollkiller

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.dorlerio.BaseSetup
import com.dorlerio.MainActivity
import com.dorlerio.NotificationService
import com.dorlerio.R
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK
import kotlin.collections.emptySet

class HardModeServiceC : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var previousForegroundApp: String? = ""
    /**
     * Maps a package to whether it is currently unlocked. It is kept only in memory, so a new
     * service instance starts with every package locked.
     */
    private val appStates = HashMap<String, Boolean>()
    private var unApp : String? = null
    private var unState : Boolean? = null
    private var shouldContinue = true
    /**
     * Trace with checked set {a}: while a is in front and not unlocked, every tick launches the
     * block screen again. After unlock, appStates[a] is true, so ticks only record a. Switching to
     * unchecked b stops the overlay, sets appStates[a] to false and records b, so the next visit
     * to a is blocked again.
     */
    private val runnable = object : Runnable {
        override fun run() {
            val savedCheckedApps = getSavedCheckboxStates(this@HardModeServiceC)
            val currentForegroundApp = getForegroundApp(this@HardModeServiceC)

            if (savedCheckedApps.contains(currentForegroundApp)) {
                // A checked com.dorlerio is never blocked from this loop.
                if (currentForegroundApp != "com.dorlerio") {
                    if (appStates[currentForegroundApp] == true) {
                        previousForegroundApp = currentForegroundApp
                    } else {
                        previousForegroundApp = currentForegroundApp
                        currentForegroundApp?.let { triggerBlockScreen(it) }
                    }
                }
            } else {
                if (savedCheckedApps.contains(previousForegroundApp)) {
                    stopService(Intent(this@HardModeServiceC, OverlayServiceC::class.java))
                }

                // When the previous package is null, the assignment inside let is skipped, so it
                // stays null until a checked package comes to the front.
                previousForegroundApp?.let {
                    appStates[it] = false
                    previousForegroundApp = currentForegroundApp
                }
            }

            // Reschedules itself; the loop ends only when callbacks are removed in onStartCommand
            // or onDestroy.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Reads every usage event from the last hour (3600000 ms) and keeps the package of the last
     * MOVE_TO_FOREGROUND event, so the result is null when no app came to the front in that
     * window.
     */
    fun getForegroundApp(context: Context): String? {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as android.app.usage.UsageStatsManager
        val time = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(time - 3600000, time)
        var currentApp: String? = null
        val event = android.app.usage.UsageEvents.Event()

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND) {
                currentApp = event.packageName
            }
        }
        return currentApp
    }

    /**
     * An absent key yields an empty set, so nothing is blocked until packages are saved under
     * checked_apps.
     */
    fun getSavedCheckboxStates(context: Context): Set<String> {
        val sharedPreferences = context.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)
        return sharedPreferences.getStringSet("checked_apps", emptySet()) ?: emptySet()
    }

    private fun triggerBlockScreen(appPackageName: String) {
        val intent = Intent(this, BlockScreenHMC::class.java)

        // Apps other than com.dorlerio clear any activities above an existing block screen.
        // For com.dorlerio, single-top reuses the screen if it is already on top.
        if (appPackageName != "com.dorlerio") {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        } else {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        intent.putExtra("app_package", appPackageName)
        startActivity(intent)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)

        // Keep a single polling loop even when the service is started repeatedly
        handler.removeCallbacks(runnable)
        handler.post(runnable)

        val sharedPref = getSharedPreferences("app_preferences", MODE_PRIVATE)
        val areDefaultBlocksSet = sharedPref.getBoolean("areDefaultBlocksSet", false)
        // Default blocks are applied once; the flag saved right after in app_preferences makes
        // later starts skip this.
        if (!areDefaultBlocksSet) {
            BaseSetup().setDefaultAppBlocks(this)

            with(sharedPref.edit()) {
                putBoolean("areDefaultBlocksSet", true)
                apply()
            }
        }

        val skBlockServiceEnabled = sharedPref.getBoolean("skBlockServiceEnabled", false)
        if (skBlockServiceEnabled) {
            stopService(Intent(this, AppWatcherServiceSK::class.java))
        }

        stopService(Intent(this, NotificationService::class.java))



        // A sticky restart delivers a null intent, and ordinary starts carry no extras; either way
        // the values end null or false and no package is unlocked.
        val unlockedApp = intent?.getStringExtra("unlocked_app")
        val unlockState = intent?.getBooleanExtra("unlock_state", false)

        unApp = unlockedApp
        unState = unlockState

        if (unlockedApp != null && unlockState == true) {
            onAppUnlocked(unlockedApp)
        }

        // START_STICKY asks the system to recreate the service after it is killed, which gives a
        // fresh, empty appStates.
        return START_STICKY
    }

    private fun onAppUnlocked(packageName: String) {
        appStates[packageName] = true
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Social media block is on",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setSound(null, null)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Android 12 and later require PendingIntents to declare mutability, hence FLAG_IMMUTABLE
        // from S onward.
        val pendingIntentFlags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            pendingIntentFlags
        )

        val notification: Notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle("Social media block is ON")
            .setSmallIcon(R.drawable.logo)
            .setContentIntent(pendingIntent)
            .setShowWhen(false)
            .build()

        return notification
    }

    /**
     * Schedules a one-shot service start one second after the task is removed, measured in elapsed
     * time since boot.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        val restartServiceIntent = Intent(applicationContext, HardModeServiceC::class.java).apply {
            setPackage(packageName)
        }

        val restartServicePendingIntent = PendingIntent.getService(
            this,
            1,
            restartServiceIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmService = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmService.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            restartServicePendingIntent
        )
    }

    override fun onDestroy() {
        shouldContinue = false
        // Removing all pending callbacks ends the polling loop, and stopForeground(true) also
        // removes the notification.
        handler.removeCallbacksAndMessages(null)
        stopForeground(true)
        super.onDestroy()
    }

    private val NOTIFICATION_ID = 3
    private val NOTIFICATION_CHANNEL_ID = "AppWatcherServiceHMChannel"
}
