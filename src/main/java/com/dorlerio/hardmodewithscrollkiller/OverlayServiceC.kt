/*
 * Runs as a foreground service that polls once a second for the app most recently moved to the
 * foreground. When a package from the "checked_apps" preference set stays in front for 320 seconds
 * while the user is present, it draws a full-height overlay window over that app. The polling
 * runnable owns the current-app and per-app start-time state. Taps, long presses and most swipes
 * on the overlay dismiss it and clear that state, while an upward swipe opens BlockScreenHMC for
 * the watched package and stops the service. onStartCommand starts the loop, and onDestroy cancels
 * all pending handler work and unregisters the screen-state receiver registered in onCreate.
 */
package com.dorlerio.hardmodewithscrollkiller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import androidx.core.app.NotificationCompat
import androidx.core.content.edit

import com.dorlerio.BaseSetup
import com.dorlerio.MainActivity
import com.dorlerio.R
import com.dorlerio.scrollkillerfeature.ScreenStateReceiver

class OverlayServiceC : Service() {

    /**
     * Null whenever no overlay is attached; okno only inflates a view while this is null, and
     * hideOverlay sets it back to null after removing the view.
     */
    private var overlayView: View? = null
    /**
     * Main-looper handler that runs the polling runnable and the delayed overlay hide, on the same
     * thread as the lifecycle and touch callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Package being timed on the previous poll; the empty string means nothing is being timed.
     */
    private var currentForegroundApp: String = ""
    /**
     * Millisecond wall-clock time at which timing began for each package; cleared whenever
     * monitoring resets.
     */
    private val appForegroundStartTime = mutableMapOf<String, Long>()
    /**
     * Only set to false in onDestroy; the runnable checks it before touching overlay or timing
     * state for checked apps.
     */
    private var shouldContinue: Boolean = true

    /**
     * Remaining 20-second overlay showings; displayOverlaySequentially sets it, and each timed
     * hide decrements it.
     */
    private var overlayDisplayCount = 0 // Licznik wyświetleń overlaya
    private lateinit var screenStateReceiver: ScreenStateReceiver
    private lateinit var gestureDetector: GestureDetector

    /**
     * okno reassigns these callbacks and appPackageName each time it runs, so a swipe up blocks
     * the package the overlay was last shown for.
     */
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        var singleTapCallback: SingleTapCallback? = null
        var doubleTapCallback: DoubleTapCallback? = null
        var longPressCallback: LongPressCallback? = null
        var appPackageName: String = ""

        // The callback already hides and resets; the second hideOverlay finds overlayView null and
        // does nothing.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            singleTapCallback?.onSingleTap()
            hideOverlay()
            resetAppMonitoring()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            doubleTapCallback?.onDoubleTap()
            hideOverlay()
            resetAppMonitoring()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            longPressCallback?.onLongPress()
            hideOverlay()
            resetAppMonitoring()
        }

        // The larger absolute axis decides the direction. Example: a drag from (100,800) to
        // (120,600) at velocityY -900 gives |diffY|=200 > |diffX|=20, with 200 > 50 and 900 > 50.
        // Because screen y grows downward, the negative diffY means a swipe up.
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // e1 is nullable in this callback; without it no distance can be measured, so the
            // fling is consumed with no action.
            if (e1 != null) {
                val diffX = e2.x - e1.x
                val diffY = e2.y - e1.y

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown()
                        } else {
                            onSwipeUp(appPackageName)
                        }
                    }
                }
            }
            // Returns true even when the movement was too short or too slow to count as a swipe.
            return true
        }
    }

    /**
     * Right, left and down swipes only dismiss the overlay and restart timing from zero.
     */
    private fun onSwipeRight() {
        hideOverlay()
        resetAppMonitoring()
    }

    private fun onSwipeLeft() {
        hideOverlay()
        resetAppMonitoring()
    }

    /**
     * NEW_TASK is needed to start an activity from a service context. For packages other than
     * "com.dorlerio", CLEAR_TOP brings an existing BlockScreenHMC forward and finishes the
     * activities above it. For that package, SINGLE_TOP reuses an instance already on top.
     */
    private fun triggerBlockScreen(appPackageName: String) {
        val intent = Intent(this, BlockScreenHMC::class.java)
        if (appPackageName != "com.dorlerio") {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // BlockScreenHMC receives the watched package under the "app_package" extra.
        intent.putExtra("app_package", appPackageName)
        startActivity(intent)
    }

    private fun onSwipeUp(appPackageName: String) {
        triggerBlockScreen(appPackageName)
        // Stopping the service leads to onDestroy, which removes the overlay and all pending
        // callbacks.
        stopSelf()
    }

    private fun onSwipeDown() {
        hideOverlay()
        resetAppMonitoring()
    }

    /**
     * gestureDetector and screenStateReceiver are lateinit. They must be set here before
     * onStartCommand posts the runnable, which calls isUserPresent, and before okno's touch
     * listener uses the detector.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)

        gestureDetector = GestureDetector(this, gestureListener)
        gestureDetector.setOnDoubleTapListener(gestureListener)

        screenStateReceiver = ScreenStateReceiver()
        val filter =
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
        registerReceiver(screenStateReceiver, filter)
    }

    private val runnable = object : Runnable {
        // Returns an empty set when the key is absent, so nothing counts as checked.
        private fun getSavedCheckboxStates(context: Context): Set<String> {
            val sharedPreferences =
                context.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)
            return sharedPreferences.getStringSet("checked_apps", emptySet())
                ?: emptySet()
        }

        override fun run() {
            val sharedPreferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
            // Default blocks are seeded only on the first tick ever, guarded by the persisted
            // areDefaultBlocksSet flag.
            if (!sharedPreferences.getBoolean("areDefaultBlocksSet", false)) {
                val baseSetup = BaseSetup()
                baseSetup.setDefaultAppBlocks(this@OverlayServiceC)
                sharedPreferences.edit { putBoolean("areDefaultBlocksSet", true) }
            }
            val foregroundApp = getForegroundApp(this@OverlayServiceC)
            val checkedApps = getSavedCheckboxStates(this@OverlayServiceC)

            // There are three paths: a present user on a checked app is timed; a present user
            // elsewhere clears timing; screen off or locked only drops the current app and hides.
            if (screenStateReceiver.isUserPresent()) {
                if (shouldContinue && checkedApps.contains(foregroundApp)) {
                    // The first tick on a newly seen checked package only records a start time.
                    // Example: seen at t=0, then at t=320000 ms the elapsed 320000 reaches
                    // 320*1000, so the overlay shows and the timer restarts for another 320 s.
                    if (currentForegroundApp != foregroundApp) {
                        currentForegroundApp = foregroundApp
                        appForegroundStartTime[foregroundApp] = System.currentTimeMillis()
                    } else {
                        // A missing entry falls back to 0, making the elapsed time the whole epoch
                        // time, so the overlay would fire on this tick.
                        val startTime = appForegroundStartTime[foregroundApp] ?: 0L
                        if (System.currentTimeMillis() - startTime >= 320 * 1000) {
                            // Without overlay permission nothing is drawn, but the start time is
                            // still reset below.
                            if (Settings.canDrawOverlays(this@OverlayServiceC)) {
                                displayOverlaySequentially(1, foregroundApp)
                            }
                            appForegroundStartTime[foregroundApp] =
                                System.currentTimeMillis() // Resetowanie czasu
                        }
                    }
                } else {
                    // Leaving a checked app discards all start times, so returning to it starts a
                    // full 320 s again.
                    if (shouldContinue) {
                        hideOverlay()
                        currentForegroundApp = ""
                        appForegroundStartTime.clear()
                    }
                }
            } else {
                // Start times are kept here, but with the current app cleared, the next present
                // tick on a checked app takes the first branch and restarts its timer.
                currentForegroundApp = ""

                hideOverlay()
            }
            // Rescheduling at the end gives one tick per second until onDestroy removes all
            // handler callbacks.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The same id is used in onCreate and onStartCommand, so both calls refer to one notification.
     */
    private val NOTIFICATION_ID = 2
    private val NOTIFICATION_CHANNEL_ID = "DorleRioServiceChannel"

    interface SingleTapCallback {
        fun onSingleTap()
    }

    interface DoubleTapCallback {
        fun onDoubleTap()
    }

    interface LongPressCallback {
        fun onLongPress()
    }

    /**
     * Returns the package of the last MOVE_TO_FOREGROUND event in the past hour (1000 * 3600 ms),
     * or "" if there is none.
     */
    fun getForegroundApp(context: Context): String {
        val usageStatsManager =
            context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val time = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(time - 1000 * 3600, time)
        val event = UsageEvents.Event()
        var currentForegroundApp = ""
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                currentForegroundApp = event.packageName
            }
        }
        return currentForegroundApp
    }

    /**
     * The runnable passes 1, so each trigger gives a single 20-second showing.
     */
    private fun displayOverlaySequentially(times: Int, appPackageName: String) {
        overlayDisplayCount = times
        showOverlayForTwentySeconds(appPackageName)
    }

    /**
     * This method recurses through postDelayed. With a count of 2: show, then after 20 s hide and
     * set the count to 1, show again, then after 20 s hide and set it to 0, and stop. The posted
     * hide also runs if the user already dismissed the overlay.
     */
    private fun showOverlayForTwentySeconds(appPackageName: String) {
        if (overlayDisplayCount > 0) {
            showOverlay(appPackageName)
            handler.postDelayed(
                {
                    hideOverlay()
                    overlayDisplayCount--
                    showOverlayForTwentySeconds(appPackageName)
                },
                20 * 1000
            )
        }
    }

    /**
     * Clearing the current app makes the next tick treat a checked app as newly entered.
     */
    private fun resetAppMonitoring() {
        currentForegroundApp = ""
        appForegroundStartTime.clear()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)
        // Keep a single polling loop even when the service is started repeatedly
        handler.removeCallbacks(runnable)
        handler.post(runnable)
        return START_STICKY
    }

    override fun onDestroy() {
        shouldContinue = false
        // Passing null removes every pending runnable and delayed hide, which ends the polling
        // loop.
        handler.removeCallbacksAndMessages(null)
        hideOverlay()
        // Passing true also removes the foreground notification.
        stopForeground(true)
        unregisterReceiver(screenStateReceiver)
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    private fun showOverlay(appPackageName: String) {
        okno(appPackageName)
    }

    /**
     * Does nothing when no view is attached, so callers may invoke it redundantly.
     */
    private fun hideOverlay() {
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (overlayView != null && overlayView!!.isAttachedToWindow) {
            windowManager.removeView(overlayView)
            overlayView = null
        }
    }

    /**
     * Rewires the gesture callbacks and package on every call, but builds and adds a view only if
     * none exists.
     */
    private fun okno(appPackageName: String) {
        val singleTapCallback =
            object : SingleTapCallback {
                override fun onSingleTap() {
                    hideOverlay()
                    resetAppMonitoring()
                }
            }

        val doubleTapCallback =
            object : DoubleTapCallback {
                override fun onDoubleTap() {
                    hideOverlay()
                    resetAppMonitoring()
                }
            }

        val longPressCallback =
            object : LongPressCallback {
                override fun onLongPress() {
                    hideOverlay()
                    resetAppMonitoring()
                }
            }

        gestureListener.singleTapCallback = singleTapCallback
        gestureListener.doubleTapCallback = doubleTapCallback
        gestureListener.longPressCallback = longPressCallback

        gestureListener.appPackageName = appPackageName

        if (overlayView == null) {
            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

            val inflater = LayoutInflater.from(this)
            // Inflating with a null root means the window params below, not the layout's root
            // params, set the size.
            overlayView = inflater.inflate(R.layout.frejm, null)

            // FLAG_NOT_FOCUSABLE leaves key focus with the app behind; FLAG_NOT_TOUCH_MODAL passes
            // touches outside the window to other windows.
            val layoutParams =
                WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
                )

            layoutParams.gravity = Gravity.BOTTOM

            // Replaces the WRAP_CONTENT height with the full display height in pixels.
            layoutParams.height = Resources.getSystem().displayMetrics.heightPixels

            if (overlayView?.windowToken == null && overlayView?.parent == null) {
                windowManager.addView(overlayView, layoutParams)

                if (overlayView != null) {
                    // Returning true consumes every touch on the overlay after feeding it to
                    // gestureDetector.
                    overlayView?.setOnTouchListener { v, event ->
                        gestureDetector.onTouchEvent(event)
                        true
                    }
                }
            }
        }
    }

    /**
     * Called on each start; creating a channel with an existing id updates it instead of adding a
     * duplicate.
     */
    private fun createNotificationChannel() {
        val serviceChannel =
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "App Watcher Service",
                NotificationManager.IMPORTANCE_HIGH
            )
        serviceChannel.description = "Monitors foreground apps."
        serviceChannel.setSound(null, null)
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(serviceChannel)
    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Android 12 (API 31) and later require an explicit mutability flag on PendingIntents.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
            )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle("DorleRio")
            .setContentText("Monitoring mindless scrolling")
            .setSmallIcon(R.drawable.notifications_logo)
            .setContentIntent(pendingIntent)
            .setShowWhen(false)
            .setNotificationSilent()
            .build()
    }

    companion object {
        /**
         * Minimum swipe distance in pixels and fling velocity in pixels per second for both axes.
         */
        private const val SWIPE_THRESHOLD = 50
        private const val SWIPE_VELOCITY_THRESHOLD = 50
    }
}
