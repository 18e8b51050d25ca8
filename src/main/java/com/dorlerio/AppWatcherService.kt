/*
 * Runs as a foreground service that, once a second, finds the most recently resumed app from usage
 * events and opens BlockScreen when that package is in the checked_apps set. onStartCommand loads
 * app_preferences, stops NotificationService, records the service as enabled and starts the
 * polling Runnable. That Runnable reads the lateinit preferences, so it must not run before that
 * load. On its first run it seeds the default blocked apps through BaseSetup. Removing the task
 * schedules a restart by alarm, and onDestroy records the service as disabled and stops the loop.
 */
package com.dorlerio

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
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat

class AppWatcherService : Service() {

    /**
     * Assigned in onStartCommand before runnable is posted; runnable reads it on every pass.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Bound to the main looper, so each poll and each BlockScreen launch runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val NOTIFICATION_ID = 2
    private val NOTIFICATION_CHANNEL_ID = "AppWatcherServiceChannel"

    /**
     * Writes manualBlockServiceEnabled into the same app_preferences file; apply() stores it
     * asynchronously.
     */
    private fun saveServiceState(isEnabled: Boolean) {
        val sharedPreferences = getSharedPreferences("app_preferences", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("manualBlockServiceEnabled", isEnabled)
        editor.apply()
    }

    /**
     * Queries the events of the last hour (1000 * 60 * 60 = 3,600,000 ms) and overwrites the
     * result on each match. It returns the package of the latest ACTIVITY_RESUMED event, or null
     * when the hour holds none.
     */
    fun getForegroundApp(context: Context): String? {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val time = System.currentTimeMillis()
        val usageEvents = usageStatsManager.queryEvents(time - 1000 * 60 * 60, time)
        // One Event object is reused; getNextEvent fills it in place on each pass of the loop.
        val event = UsageEvents.Event()

        var foregroundApp: String? = null
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                foregroundApp = event.packageName
            }
        }
        return foregroundApp
    }

    private fun triggerBlockScreen(appPackageName: String) {
        val intent = Intent(this, BlockScreen::class.java)
        // Another app's package gets CLEAR_TOP, while this app's own package gets SINGLE_TOP,
        // which reuses a BlockScreen already at the top instead of starting another.
        if (appPackageName != "com.dorlerio") {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        } else {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        intent.putExtra("app_package", appPackageName)
        startActivity(intent)
    }

    private val runnable = object : Runnable {
        override fun run() {
            // Seeds the defaults only once: the flag is written right after, so later polls skip
            // this block.
            if (!sharedPreferences.getBoolean("areDefaultBlocksSet", false)) {
                BaseSetup().setDefaultAppBlocks(this@AppWatcherService)
                val editor = sharedPreferences.edit()
                editor.putBoolean("areDefaultBlocksSet", true)
                editor.apply()
            }

            val selectedApps = getSavedCheckboxStates(this@AppWatcherService)
            val foregroundApp = getForegroundApp(this@AppWatcherService)
            // The null check also smart-casts foregroundApp to String for triggerBlockScreen.
            if (selectedApps.contains(foregroundApp) && foregroundApp != null) {
                triggerBlockScreen(foregroundApp)
            }

            // Reposts itself 1000 ms later, so the loop lasts until removeCallbacks runs in
            // onStartCommand or onDestroy.
            handler.postDelayed(this, 1000)
        }

        private fun getSavedCheckboxStates(context: Context): Set<String> {
            val sharedPref = context.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)
            return sharedPref.getStringSet("checked_apps", emptySet()) ?: emptySet()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        val notification = createNotification()
        // Shown at creation; onStartCommand posts it again under the same ID, which replaces it
        // rather than adding a second notification.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)

        sharedPreferences = this.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        val serviceIntent = Intent(this, NotificationService::class.java)

        // Stops NotificationService while watching; BlockScreen.unlockApp starts it again after
        // stopping this service.
        stopService(serviceIntent)

        saveServiceState(true)
        // Keep a single polling loop even when the service is started repeatedly
        handler.removeCallbacks(runnable)
        handler.post(runnable)
        // START_STICKY lets the system recreate the service after killing it; the start intent is
        // never read, so a null one does no harm.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        val notificationChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "App Watcher Service",
            NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.description = "Monitors foreground apps."
        // A null sound keeps the channel silent on top of its low importance.
        notificationChannel.setSound(null, null)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    private fun createNotification(): Notification {
        val context = this
        val notificationIntent = Intent(context, MainActivity::class.java)
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is added from API 31 on,
        // where a mutability flag is required.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )

        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle("Social media block is on")
            .setSmallIcon(R.drawable.logo)
            .setContentIntent(pendingIntent)
            .setShowWhen(false)
            .setOngoing(true) // This makes the notification immovable

        return builder.build()
    }

    /**
     * When the app's task is swiped away, sets a one-shot alarm 1000 ms ahead on the elapsed-time
     * clock that starts this service again. ELAPSED_REALTIME does not wake a sleeping device, so
     * the restart can wait until it wakes.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        val restartServiceIntent = Intent(applicationContext, AppWatcherService::class.java)
        restartServiceIntent.setPackage(packageName)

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
        super.onDestroy()
        saveServiceState(false)
        handler.removeCallbacks(runnable)
    }
}
