/*
 * Runs a foreground service that checks once a second which app is in front. Once a checked app
 * has stayed there for 320 seconds, it covers the screen with a full-height overlay for 20
 * seconds. onStartCommand posts the polling runnable on a main-thread handler, and the runnable
 * compares the saved package names with the latest resumed app from usage events. It keeps start
 * times in currentForegroundApp and appForegroundStartTime. Gestures on the overlay hide it and
 * clear that tracking, except an upward swipe, which opens DorleRioScreen and stops the service.
 * onCreate must run first, because it builds the gesture detector and the screen-state receiver.
 */
package com.dorlerio.scrollkillerfeature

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
import com.dorlerio.BaseSetup
import com.dorlerio.MainActivity
import com.dorlerio.R
import kotlin.math.abs

class OverlayService : Service() {
    private var overlayView: View? = null
    private lateinit var gestureDetector: GestureDetector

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
     * One listener serves GestureDetector for both plain and double-tap events. okno refills its
     * callbacks and appPackageName each time an overlay is requested, so the swipe-up target is
     * the app that triggered the latest overlay.
     */
    private val gestureListener =  object : GestureDetector.SimpleOnGestureListener() {
        var singleTapCallback: SingleTapCallback? = null
        var doubleTapCallback: DoubleTapCallback? = null
        var longPressCallback: LongPressCallback? = null
        var appPackageName: String = ""

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            singleTapCallback?.onSingleTap()
            hideOverlay() // Hide overlay after tap
            resetAppMonitoring()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            doubleTapCallback?.onDoubleTap()
            hideOverlay() // Hide overlay after double tap
            resetAppMonitoring()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            longPressCallback?.onLongPress()
            hideOverlay() // Hide overlay after long press
            resetAppMonitoring()
        }
        // Both limits are compared with absolute values: pixels of travel for SWIPE_THRESHOLD and
        // pixels per second for fling velocity.
        private val SWIPE_THRESHOLD = 50
        private val SWIPE_VELOCITY_THRESHOLD = 50

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // Without a down event there is no start point to measure from, so the fling is
            // consumed without any action.
            if (e1 == null) return true

            val diffX = e2.x - e1.x
            val diffY = e2.y - e1.y

            // The axis with more travel decides the direction, and ties go to the vertical branch.
            // For example, dx = -80, dy = 30 and velocityX = -200 pass both limits and count as a
            // left swipe, while dx = 40 is too short and nothing happens.
            if (abs(diffX) > abs(diffY)) {
                if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) onSwipeRight() else onSwipeLeft()
                }
            } else {
                if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) onSwipeDown()
                    else onSwipeUp(appPackageName)
                }
            }
            return true
        }
    }

    /**
     * Right, left and down swipes all act like a tap: the overlay goes away, and
     * resetAppMonitoring makes the next poll start a fresh 320-second count.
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
     * Only an upward swipe leaves the overlay up. This service then stops itself, and onDestroy
     * removes the overlay and unregisters the receiver. DorleRioScreen starts the service
     * again after unlocking.
     */
    private fun onSwipeUp(packageName: String) {
        val intent = Intent(this, DorleRioScreen::class.java).apply {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service,
            // which has no task of its own.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("app_package", packageName)
        }
        startActivity(intent)
        // AppWatcherServiceSK is started here and stopped again by DorleRioScreen.onUnlocked.
        startService(Intent(this, AppWatcherServiceSK::class.java))
        stopSelf()

    }

    private fun onSwipeDown() {
        hideOverlay()
        resetAppMonitoring()
    }

    /**
     * The handler runs on the main looper, so the polling runnable, the 20-second hide and the
     * touch callbacks all read and write the tracking state and overlayView from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var currentForegroundApp = ""
    /**
     * Holds the time each tracked app came to the front, keyed by package. The runnable resets an
     * entry each time it shows the overlay.
     */
    private val appForegroundStartTime = HashMap<String, Long>()

    /**
     * Set to false only in onDestroy; the runnable checks it before changing the tracking state.
     */
    private var shouldContinue = true
    // Gesture detector setup
    override fun onCreate() {
        super.onCreate()
        // The notification channel must exist before startForeground posts a notification on it,
        // which is why these calls come in this order.
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)

        gestureDetector = GestureDetector(this, gestureListener)
        // The listener also receives double-tap events, and onDoubleTap and onSingleTapConfirmed
        // rely on them.
        gestureDetector.setOnDoubleTapListener(gestureListener)

        // Register ScreenStateReceiver
        screenStateReceiver = ScreenStateReceiver()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // The receiver must be registered before the first poll, because the runnable calls
        // screenStateReceiver.isUserPresent on every pass. onDestroy unregisters it.
        registerReceiver(screenStateReceiver, filter)
    }

    private lateinit var screenStateReceiver: ScreenStateReceiver

    /**
     * Walks every usage event from the last hour in time order and keeps the package of the last
     * ACTIVITY_RESUMED event, so the most recently resumed app wins. It returns an empty string if
     * the window holds no such event.
     */
    fun getForegroundApp(context: Context): String {
        val usageStatsManager =
            context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val currentTime = System.currentTimeMillis()

        val usageEvents = usageStatsManager.queryEvents(currentTime - 1000 * 60 * 60, currentTime)
        val event = UsageEvents.Event()
        var foregroundApp: String = ""

        // Iterate through the events to find the most recent foreground app
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                foregroundApp = event.packageName
            }
        }

        return foregroundApp
    }

    private var overlayDisplayCount = 0
    /**
     * Sets how many 20-second showings remain and starts the first one. The only caller passes 1,
     * so one overlay is shown and then hidden.
     */
    private fun displayOverlaySequentially(times: Int, packageName: String) {
        overlayDisplayCount = times
        showOverlayForTwentySeconds(packageName)
    }

    /**
     * Each showing schedules its own hide after 20,000 ms, decrements the count and calls itself
     * again, so the chain ends once the count reaches 0. onDestroy cancels any pending step.
     */
    private fun showOverlayForTwentySeconds(packageName: String) {
        if (overlayDisplayCount > 0) {
            // Show the overlay
            showOverlay(packageName)

            // Schedule hiding the overlay after 20 seconds
            handler.postDelayed({
                hideOverlay()
                overlayDisplayCount--
                showOverlayForTwentySeconds(packageName) // Show the next overlay after the current one is hidden
            }, 1000 * 20) // 20 second delay
        }
    }

    /**
     * With currentForegroundApp emptied, the next poll sees the checked app as newly in front and
     * records a new start time. Another 320 seconds must then pass before the overlay returns.
     */
    private fun resetAppMonitoring() {

        // Clear the foreground start time of the current app
        currentForegroundApp = ""
        appForegroundStartTime.clear()

    }

    private val NOTIFICATION_ID = 2
    private val NOTIFICATION_CHANNEL_ID = "DorleRioServiceChannel"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY lets the system recreate the service after it is killed, and that posts the
        // polling loop again. Keep a single polling loop even when the service is started repeatedly
        handler.removeCallbacks(runnable)
        handler.post(runnable)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        // The flag is lowered before the handler is cleared. removeCallbacksAndMessages(null) then
        // drops both the polling runnable and any pending 20-second hide.
        shouldContinue = false // Stop the loop when service is destroyed
        handler.removeCallbacksAndMessages(null) // Clean up handler
        hideOverlay()
        stopForeground(true)
        unregisterReceiver(screenStateReceiver) // Unregister receiver

        super.onDestroy()
    }

    private fun showOverlay(packageName: String) {
        okno(packageName)
    }

    private fun hideOverlay() {
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Remove the overlay view only if it is attached to the window
        overlayView?.let {
            if (it.isAttachedToWindow) {
                windowManager.removeView(it)
                overlayView = null // Set overlayView to null after removing it
            }
        }
    }

    /**
     * Rewires the gesture callbacks and the swipe-up package on every call. It inflates and adds
     * the view only while overlayView is null, and it sets that field at once, so a second call
     * while a view is held adds nothing.
     */
    private fun okno(packageName: String) {
        val singleTapCallback = object : SingleTapCallback {
            override fun onSingleTap() {
                hideOverlay() // Additional action when tapped
                resetAppMonitoring()
            }
        }
        val doubleTapCallback = object : DoubleTapCallback {
            override fun onDoubleTap() {
                hideOverlay() // Additional action when double tapped
                resetAppMonitoring()
            }
        }
        val longPressCallback = object : LongPressCallback {
            override fun onLongPress() {
                hideOverlay() // Additional action on long press
                resetAppMonitoring()
            }
        }

        gestureListener.singleTapCallback = singleTapCallback
        gestureListener.doubleTapCallback = doubleTapCallback
        gestureListener.longPressCallback = longPressCallback
        gestureListener.appPackageName = packageName

        if (overlayView == null) {

            overlayView = LayoutInflater.from(this).inflate(R.layout.frejm, null)
            // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission, which the runnable
            // checks with Settings.canDrawOverlays before it calls this. FLAG_NOT_FOCUSABLE leaves
            // key input with the app underneath.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
            )
            params.gravity = Gravity.BOTTOM // Align at the bottom of the screen
            // Set height to occupy the entire screen height
            params.height = Resources.getSystem().displayMetrics.heightPixels

            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            if (overlayView?.windowToken == null && overlayView?.parent == null) {
                windowManager.addView(overlayView, params)

                // Returning true consumes every touch, so the app below gets none while the
                // overlay is up. Each event goes to gestureDetector, which picks the tap,
                // long-press or fling handler.
                overlayView?.setOnTouchListener { _, event ->
                    gestureDetector.onTouchEvent(event)
                    true
                }
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The polling loop reschedules itself every 1000 ms at its end. Each pass decides whether to
     * start a count, show the overlay or clear the tracking.
     */
    private val runnable = object : Runnable {
        override fun run() {
            val sharedPreferences = getSharedPreferences("app_preferences", MODE_PRIVATE)

            // Default blocks are written only once; the areDefaultBlocksSet flag keeps later
            // passes from applying them again.
            if (!sharedPreferences.getBoolean("areDefaultBlocksSet", false)) {
                val setup = BaseSetup()
                setup.setDefaultAppBlocks(this@OverlayService)
                val editor = sharedPreferences.edit()
                editor.putBoolean("areDefaultBlocksSet", true)
                editor.apply()
            }
            val packageNames = getSavedCheckboxStates(this@OverlayService)
            val foregroundApp = getForegroundApp(this@OverlayService)

            // Example: a checked app comes to the front at t = 0, and this pass records t = 0. The
            // pass at about 320 s finds elapsed >= 320000, shows the overlay for 20 s and restarts
            // the count from that moment, so the next overlay is due near 640 s.
            if (screenStateReceiver.isUserPresent()) {
                // Loop continues only if shouldContinue is true and app is running
                if (shouldContinue && packageNames.contains(foregroundApp)) {
                    if (currentForegroundApp != foregroundApp) {
                        // Update foreground app and reset start time
                        currentForegroundApp = foregroundApp
                        appForegroundStartTime[foregroundApp] = System.currentTimeMillis()
                    } else {
                        val elapsedTime =
                            System.currentTimeMillis() - (appForegroundStartTime[foregroundApp]
                                ?: 0L)
                        if (elapsedTime >= 320000) { // 320 seconds
                            if (Settings.canDrawOverlays(this@OverlayService)) {
                                displayOverlaySequentially(1, foregroundApp)
                            }
                            // The start time is reset even when overlay permission is missing, so
                            // the check repeats every 320 s rather than every second.
                            appForegroundStartTime[foregroundApp] = System.currentTimeMillis()
                        }
                    }
                } else if (shouldContinue) {
                    hideOverlay()
                    currentForegroundApp = "" // Reset when not monitoring any app
                    appForegroundStartTime.clear() // Clear the tracked apps and their start times
                }
            } else {
                // When no user is present, the current app is forgotten, so the count restarts
                // when the user returns. The stored start times stay until they are replaced.
                currentForegroundApp = ""
                hideOverlay()

            }
            // Continue looping
            handler.postDelayed(this, 1000)
        }

        // Reads the package names saved under "checked_apps". With none saved it returns an empty
        // set, and then no app is monitored.
        private fun getSavedCheckboxStates(context: Context): Set<String> {
            val sharedPreferences = context.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)

            // Return the set of checked app package names, or an empty set if none found
            return sharedPreferences.getStringSet("checked_apps", setOf()) ?: setOf()
        }
    }

    /**
     * Creating a channel with an ID that already exists does not add a second channel, so both
     * onCreate and onStartCommand can call this. The sound is cleared so the status notification
     * stays silent.
     */
    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "DorleRio feature",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Monitors foreground apps."
            setSound(null, null)
        }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(serviceChannel)
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is set from Android 12 (API 31) onward, where a PendingIntent must
        // declare its mutability. Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentTitle("DorleRio")
            .setContentText("Monitoring mindless scrolling")
            .setSmallIcon(R.drawable.notifications_logo)
            .setContentIntent(pendingIntent)
            .setShowWhen(false)
            .setNotificationSilent()
            .build()
    }
}
