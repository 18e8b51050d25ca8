/*
 * Runs as a foreground service that checks usage stats every second for the package used most
 * recently in the last ten seconds. It opens DorleRioScreen when that package is in the saved
 * "checked_apps" set and differs from the previous check. onStartCommand loads the preferences
 * field the polling runnable reads, stops NotificationService, records the enabled flag and
 * restarts the loop, so the runnable must not run before it. onDestroy clears the flag and the
 * loop, and onTaskRemoved schedules a restart through AlarmManager one second later.
 */
package com.dorlerio.scrollkillerfeature

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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

class AppWatcherServiceSK: Service() {

    private val NOTIFICATION_ID = 2
    private val NOTIFICATION_CHANNEL_ID = "AppWatcherServiceSKChannel"
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Package seen on the previous tick, so the block screen fires only when a checked app newly
     * becomes the latest; for example A, A, A opens the screen once, not three times.
     */
    private var lastApp: String? = null
    /**
     * Assigned in onStartCommand before the loop is posted; reading it earlier would throw.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private fun saveServiceState(isEnabled: Boolean) {
        // Opens the preferences itself rather than using the lateinit field, so it also works from
        // onDestroy.
        val sharedPreferences = getSharedPreferences(
            "app_preferences",
            MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        editor.putBoolean("skBlockServiceEnabled", isEnabled)
        editor.apply()
    }


    // Polls the most recently used app every second and shows the block screen for checked apps
    private val runnable = object : Runnable {
        override fun run() {

            // One-time seeding of default blocks; the flag is written after setDefaultAppBlocks,
            // so later ticks skip this step.
            if (!sharedPreferences.getBoolean("areDefaultBlocksSet", false)) {
                val baseSetup = BaseSetup()
                baseSetup.setDefaultAppBlocks(this@AppWatcherServiceSK)
                val editor = sharedPreferences.edit()
                editor.putBoolean("areDefaultBlocksSet",true)
                editor.apply()
            }

            // Read on every tick, so changes to the checked apps apply within a second.
            val savedApps = getSavedCheckboxStates(this@AppWatcherServiceSK)

            val usageStatsManager =
                getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
            val time = System.currentTimeMillis()
            val usageStatsList = usageStatsManager
                .queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY,
                    time - 1000 * 10,
                    time
                )

            // The entry with the largest lastTimeUsed wins: A at now-8000 and B at now-2000 gives
            // B, while an empty or null list gives null.
            val foregroundApp =
                usageStatsList?.maxByOrNull { it.lastTimeUsed }?.packageName

            // The null check also lets foregroundApp be passed on as a non-null String.
            if (savedApps.contains(foregroundApp) && lastApp != foregroundApp && foregroundApp!=null) {
                triggerBlockScreen(foregroundApp)
            }

            // Stored even when null or unchecked, so leaving a blocked app and coming back
            // triggers the screen again.
            lastApp = foregroundApp

            // The loop reschedules itself with no end; only removeCallbacks in onStartCommand or
            // onDestroy stops it.
            handler.postDelayed(
                this,
                1000
            )
        }
        private fun getSavedCheckboxStates(context: Context): Set<String> {
            val preferences = context.getSharedPreferences("checkbox_states",
                MODE_PRIVATE)
            // A missing key or a null result yields an empty set, so nothing is blocked.
            return preferences.getStringSet("checked_apps",
                emptySet())
                ?: emptySet()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun triggerBlockScreen(appPackageName: String) {
        val intent = Intent(this, DorleRioScreen::class.java)
        // NEW_TASK is needed because the activity is started from a service; for this app's own
        // package SINGLE_TOP is used instead of CLEAR_TOP.
        if (appPackageName != "com.dorlerio") {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        else{
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        intent.putExtra("app_package", appPackageName)
        startActivity(intent)
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        val notification = createNotification()
        startForeground(
            NOTIFICATION_ID,
            notification)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {

        createNotificationChannel()
        val notification = createNotification()
        startForeground(
            NOTIFICATION_ID,
            notification
        )

        sharedPreferences = getSharedPreferences(
            "app_preferences", MODE_PRIVATE
        )

        stopService(Intent(this, NotificationService::class.java))
        saveServiceState(true)
        // Keep a single polling loop even when the service is started repeatedly
        handler.removeCallbacks(runnable)
        handler.post(runnable)

        // Asks the system to recreate the service after it is killed; the intent argument is never
        // read, so a null restart intent needs no handling.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "App Watcher Service",
            NotificationManager.IMPORTANCE_LOW
        )
        serviceChannel.description = "Monitors foreground apps."
        serviceChannel.setSound(null, null)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(serviceChannel)
    }


    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )
        // Posts to "DorleRioServiceChannel", not to the channel created in
        // createNotificationChannel.
        return NotificationCompat.Builder(
            this,
            "DorleRioServiceChannel"
        )
            .setPriority(
                NotificationCompat.PRIORITY_LOW
            )
            .setContentTitle("Social media block is ON")
            .setSmallIcon(R.drawable.notifications_logo)
            .setContentIntent(pendingIntent)
            .setShowWhen(false)
            .build()
    }

    // Schedules a restart of the service shortly after the app task is removed
    override fun onTaskRemoved(rootIntent: Intent) {
        val restartServiceIntent = Intent(applicationContext, AppWatcherServiceSK::class.java)
        restartServiceIntent.setPackage(packageName)
        // FLAG_ONE_SHOT lets the restart PendingIntent fire only once, and setPackage above keeps
        // the intent inside this app.
        val restartServicePendingIntent = PendingIntent.getService(
            this,
            1,
            restartServiceIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmService = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmService.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            restartServicePendingIntent
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        saveServiceState(false)
        handler.removeCallbacks(runnable)
    }



}
