/*
 * Drives the blocking services through Robolectric service controllers. front() records usage
 * events in the shadow UsageStatsManager, and tick() advances the main looper so the services'
 * posted checks run. Results are read from the shadow application's queues of started activities
 * and started and stopped services, or from the shadow window manager's views. Each drain helper
 * empties its queue, so an assertion sees only what happened since the previous drain, and a bare
 * call such as stopped() resets that queue. The services measure time in front with the real
 * clock, which the looper does not advance, so tests move recorded start times back by reflection
 * instead of waiting.
 */
package com.dorlerio.blocking

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.Service
import android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.dorlerio.AppWatcherService
import com.dorlerio.BlockScreen
import com.dorlerio.BootCompletedReceiver
import com.dorlerio.NotificationBlockerService
import com.dorlerio.NotificationService
import com.dorlerio.hardmode.BlockScreenHM
import com.dorlerio.hardmode.HardModeService
import com.dorlerio.hardmodewithscrollkiller.BlockScreenHMC
import com.dorlerio.hardmodewithscrollkiller.HardModeServiceC
import com.dorlerio.hardmodewithscrollkiller.OverlayServiceC
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK
import com.dorlerio.scrollkillerfeature.DorleRioScreen
import com.dorlerio.scrollkillerfeature.OverlayService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BlockingServicesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val appPrefs get() = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    /**
     * The "checked_apps" string set here decides which packages the services block, as the seeding
     * test shows by replacing it.
     */
    private val checkedApps get() = app.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)
    /**
     * The views currently added to the window manager; the scroll-killer overlay counts as shown
     * while this holds one view.
     */
    private val windows: List<View> get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Sleeps 5 ms first so each event is stamped later than the one before: calling front for A
     * and then for B makes B the latest event. The stamp lies 2 ms before now, so it is already in
     * the past when the service next reads events.
     */
    private fun front(pkg: String, type: Int = ACTIVITY_RESUMED) = Thread.sleep(5).also {
        shadowOf(app.getSystemService(UsageStatsManager::class.java)!!).addEvent(pkg, System.currentTimeMillis() - 2, type) }
    /** The services time the app in front by System.currentTimeMillis, which Robolectric leaves real: move its start back. */
    private fun inFrontFor(service: Service, seconds: Long) = ReflectionHelpers.getField<MutableMap<String, Long>>(service, "appForegroundStartTime")
        .replaceAll { _, start -> start - seconds * 1000 }
    /**
     * Runs every main-looper task due within the given seconds of looper time; this advances the
     * services' periodic checks but not System.currentTimeMillis.
     */
    private fun tick(seconds: Long = 1) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
    /**
     * Drains the started-activity queue until it returns null, so a second call right after
     * returns an empty list.
     */
    private fun activities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    /**
     * Keeps duplicates, so a list with one entry shows the screen was launched only once in the
     * ticked span.
     */
    private fun launches() = activities().map { it.component!!.className to it.getStringExtra("app_package") }
    /**
     * Collapses repeated launches of the same screen for the same package, for checks that only
     * ask whether a screen came up at all.
     */
    private fun screens() = launches().distinct()
    private fun services() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
    private fun stopped() = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()
    /**
     * A missing title becomes the string "null" through toString on a null CharSequence, so the
     * equality check fails instead of throwing.
     */
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * Starting the service posts its foreground notification. One tick with a listed package in
     * front launches BlockScreen for it, stores the enabled flag and stops NotificationService.
     * Destroying the service clears the flag again.
     */
    @Test fun manualBlockCoversBlockedAppInFront() {
        val watcher = Robolectric.buildService(AppWatcherService::class.java).create().startCommand(0, 1)
        assertEquals("Social media block is on", title(shadowOf(watcher.get()).lastForegroundNotification))
        front("com.instagram.android")
        tick()
        assertEquals(listOf(BlockScreen::class.java.name to "com.instagram.android"), screens())
        assertTrue(appPrefs.getBoolean("manualBlockServiceEnabled", false))
        assertEquals(listOf(NotificationService::class.java.name), stopped())
        watcher.get().onTaskRemoved(Intent())
        // Removing the task must leave an alarm scheduled with AlarmManager.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        watcher.destroy()
        // Read with default true, so only an explicitly stored false passes, not a missing key.
        assertFalse(appPrefs.getBoolean("manualBlockServiceEnabled", true))
    }

    // a second start (a second tap on the home screen) runs no second loop: one block screen a second
    @Test fun defaultBlockListIsSeededOnceAndOnlyCheckedAppsAreBlocked() {
        // Start ids 1 and 2 go to the same instance; the single entry asserted through launches()
        // further down is what rules out a second loop.
        Robolectric.buildService(AppWatcherService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        tick()
        // The first start seeds a default list, which includes this package.
        assertTrue(checkedApps.getStringSet("checked_apps", null)!!.contains("com.reddit.frontpage"))
        // commit writes synchronously, so the next check reads the new list; the seeded package is
        // now unlisted and must not be blocked.
        checkedApps.edit().putStringSet("checked_apps", setOf("org.example.news")).commit()
        front("com.reddit.frontpage")
        // Two seconds of ticks give the service two checks, so a late launch would still show up.
        tick(2)
        assertEquals(emptyList<Any>(), screens())
        front("org.example.news")
        tick()
        assertEquals(listOf(BlockScreen::class.java.name to "org.example.news"), launches())
    }

    // An unlocked app stays open until another app is in front; the combined service also stops its overlay then
    @Test fun hardModeLetsAnUnlockedAppStayUntilItLeaves() {
        // Both hard-mode variants run the same steps, each paired with the block screen it
        // launches.
        for ((service, screen) in listOf(HardModeService::class.java to BlockScreenHM::class.java,
                HardModeServiceC::class.java to BlockScreenHMC::class.java)) {
            val controller = Robolectric.buildService(service).create().startCommand(0, 1)
            front("com.instagram.android", MOVE_TO_FOREGROUND)
            tick()
            assertEquals(listOf(screen.name to "com.instagram.android"), screens())
            // A start intent carrying unlocked_app and unlock_state true unlocks the package on
            // the instance that is already running.
            controller.withIntent(Intent().putExtra("unlocked_app", "com.instagram.android").putExtra("unlock_state", true)).startCommand(0, 2)
            // Three seconds of checks with the unlocked package still in front launch no block
            // screen.
            tick(3)
            assertEquals(emptyList<Any>(), screens())
            // Drains the stops made so far, so the check after the next switch sees only the stop
            // that switch caused.
            stopped()
            front("org.example.notes", MOVE_TO_FOREGROUND)
            tick()
            // Only the combined service is expected to stop OverlayServiceC when another package
            // comes to front.
            if (service == HardModeServiceC::class.java) assertEquals(listOf(OverlayServiceC::class.java.name), stopped())
            // Coming back after leaving blocks the package again, so the unlock ended when it
            // left.
            front("com.instagram.android", MOVE_TO_FOREGROUND)
            tick()
            assertEquals(listOf(screen.name to "com.instagram.android"), launches()) // the unlock's start added no loop
            controller.destroy()
        }
    }

    /**
     * Dispatches one gesture with a shared down time and events 20 ms apart. Three points give
     * DOWN at +0, MOVE at +20 and UP at +40; two points give a tap of DOWN and UP.
     */
    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20L, action, x, y, 0))
        }
    }

    // After 320 s in front the overlay covers the app; a tap hides it, a swipe up opens DorleRioScreen
    @Test fun scrollKillerCoversAfter320SecondsAndSwipeUpOpensDorleRioScreen() {
        // Settings.canDrawOverlays now reports true, which the service needs before it adds its
        // window.
        ShadowSettings.setCanDrawOverlays(true)
        val overlay = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        front("com.instagram.android")
        tick()
        // The real clock has barely moved, so the app counts as about 318 s in front: below 320,
        // so no window yet.
        inFrontFor(overlay.get(), 318)
        tick()
        assertEquals(0, windows.size)
        // Two more seconds reach 320, and the overlay window appears.
        inFrontFor(overlay.get(), 2)
        tick()
        assertEquals(1, windows.size)
        // Two points at the same place make a tap, which removes the window.
        touch(windows[0], 100f to 100f, 100f to 100f)
        tick()
        assertEquals(0, windows.size)
        // Another 320 s brings the window back for the swipe.
        inFrontFor(overlay.get(), 320)
        tick()
        // y falls from 400 to 200, which makes an upward swipe.
        touch(windows[0], 100f to 400f, 100f to 300f, 100f to 200f)
        assertEquals(listOf(DorleRioScreen::class.java.name to "com.instagram.android"), screens())
        assertEquals(listOf(AppWatcherServiceSK::class.java.name), services())
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf)
    }

    @Test fun scrollKillerOverlayLastsTwentySecondsAndWaitsWhileScreenIsOff() {
        ShadowSettings.setCanDrawOverlays(true)
        val overlay = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1).get()
        front("com.instagram.android")
        tick()
        inFrontFor(overlay, 320)
        tick()
        assertEquals(1, windows.size)
        // Twenty seconds of looper time remove the window; this duration runs on the looper clock,
        // unlike time in front.
        tick(20)
        assertEquals(0, windows.size)
        // With the screen reported off, even 400 s more in front shows no window.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        tick()
        inFrontFor(overlay, 400)
        tick()
        assertEquals(0, windows.size)
        // After ACTION_USER_PRESENT the window stays away until the start time is moved back
        // another 320 s.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        tick(2)
        assertEquals(0, windows.size)
        inFrontFor(overlay, 320)
        tick()
        assertEquals(1, windows.size)
    }

    // Notifications of blocked apps are cancelled, only while Pro and switched on
    @Test fun notificationBlockerCancelsNotificationsOfBlockedAppsWhileProAndOn() {
        // Created without a start command; each notification is handed to onNotificationPosted
        // directly.
        val blocker = Robolectric.buildService(NotificationBlockerService::class.java).create().get()
        var id = 0
        // Adds an active notification under a fresh id, posts it to the service and reports
        // whether it is still active. ++id keeps each key distinct, so single finds exactly one
        // match.
        val kept = { pkg: String ->
            val key = shadowOf(blocker).addActiveNotification(pkg, ++id, Notification())
            blocker.onNotificationPosted(blocker.activeNotifications.single { it.key == key })
            blocker.activeNotifications.any { it.key == key }
        }
        checkedApps.edit().putStringSet("checked_apps", setOf("org.example.news")).commit()
        // With neither flag set, the notification stays.
        assertTrue(kept("com.instagram.android"))
        appPrefs.edit().putBoolean("is_active", true).commit()
        // is_active alone is not enough; isNotificationBlockerEnabled is needed as well.
        assertTrue(kept("com.instagram.android"))
        appPrefs.edit().putBoolean("isNotificationBlockerEnabled", true).commit()
        // With both flags on, this package is cancelled although the checked set names only
        // org.example.news, while an unrelated package stays.
        assertFalse(kept("com.instagram.android"))
        assertFalse(kept("org.example.news"))
        assertTrue(kept("org.example.mail"))
    }

    @Test fun reminderNotificationStartsManualBlock() {
        val service = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Don't you want to focus?", title(notification))
        // The notification must carry exactly one action.
        val action = notification.actions.single()
        assertEquals("BLOCK SOCIAL MEDIA", action.title)
        // Sending the action's PendingIntent must start AppWatcherService.
        action.actionIntent.send()
        assertEquals(listOf(AppWatcherService::class.java.name), services())
    }

    // The reminder and the services that the saved flags enable (the receiver acts below Android 14)
    @Test fun bootStartsReminderAndEnabledServices() {
        // SDK_INT is forced to 33 for the receiver; finally sets it to 35 even when an assertion
        // fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try { bootOnAndroid13() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
    }

    private fun bootOnAndroid13() {
        // Each boot runs the receiver and then drains the started services, so every call returns
        // only its own starts.
        val boot = { BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED)); services() }
        // With no flags stored, an absent overlayServiceEnabled counts as on.
        assertEquals(listOf(NotificationService::class.java, OverlayService::class.java).map { it.name }, boot())
        appPrefs.edit().putBoolean("hardModeServiceEnabled", true).commit()
        // Flags accumulate across calls because each commit persists: hard mode with the overlay
        // on starts HardModeServiceC.
        assertEquals(listOf(NotificationService::class.java, HardModeServiceC::class.java).map { it.name }, boot())
        appPrefs.edit().putBoolean("overlayServiceEnabled", false).commit()
        // Turning the overlay off as well gives the plain HardModeService.
        assertEquals(listOf(NotificationService::class.java, HardModeService::class.java).map { it.name }, boot())
    }
}
