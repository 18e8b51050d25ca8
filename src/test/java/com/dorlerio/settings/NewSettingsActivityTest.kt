/*
 * Exercises the settings screen: the unlock-time field, the block mode rows, hard mode, the
 * blocked-apps entry, the Pro rows and paywall, and the contact row. Before launch, tests prepare
 * state through flags written to "app_preferences", a faked list of running services on the shadow
 * ActivityManager, and granted permissions. Results are read from preferences, from the shadow
 * application's queues of started activities and of started or stopped services, and from the
 * latest toast. Switches are addressed by their index among toggleable nodes, so the tests depend
 * on the order of the switches on screen.
 */
package com.dorlerio.settings

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorlerio.AppListActivity
import com.dorlerio.AppWatcherService
import com.dorlerio.NewSettingsActivity
import com.dorlerio.NotificationBlockerService
import com.dorlerio.NotificationService
import com.dorlerio.hardmode.HardModeService
import com.dorlerio.home.closeAll
import com.dorlerio.home.launch
import com.dorlerio.hardmodewithscrollkiller.HardModeServiceC
import com.dorlerio.quotes.QuotesSetupActivity
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK
import com.dorlerio.scrollkillerfeature.OverlayService
import com.dorlerio.stopwatch.StopwatchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewSettingsActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val appPrefs get() = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    /**
     * Read again each time; 17 is only the value returned when nothing is stored.
     */
    private val userNumber get() = app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getInt("user_number", 17)
    /**
     * Assumes a single text field on the screen; onNode fails if there is more than one.
     */
    private val field get() = compose.onNode(hasSetTextAction())

    @Before fun install() = shadowOf(app).grantPermissions(Manifest.permission.INTERNET) // granted at install

    @After fun close() = closeAll()

    /**
     * Writes each named flag as true and commits it before starting, so the screen sees the flags.
     * The inner call goes to the imported launch helper because its argument is a Class.
     */
    private fun launch(vararg flags: String): ActivityScenario<NewSettingsActivity> {
        appPrefs.edit().apply { flags.forEach { putBoolean(it, true) } }.commit()
        return launch(NewSettingsActivity::class.java)
    }

    /**
     * Replaces the shadow's list of running services, so any code that asks which services run
     * sees exactly these.
     */
    private fun running(vararg services: Class<*>) =
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
            services.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) } })

    /**
     * Takes the next started activity off the queue, or returns null when nothing was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Scrolling first makes switches lower on the screen reachable before they are clicked or
     * checked.
     */
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i].performScrollTo()

    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    /**
     * Checks the started services in exact order and then that no more were started, and does the
     * same for stopped services. Both queues are consumed, so later checks only see newer entries.
     */
    private fun assertServices(started: List<Class<*>>, stopped: List<Class<*>>) {
        started.forEach { assertEquals(it.name, shadowOf(app).nextStartedService.component!!.className) }
        assertNull(shadowOf(app).nextStartedService)
        stopped.forEach { assertEquals(it.name, shadowOf(app).nextStoppedService.component!!.className) }
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test fun unlockTimeTakesDigitsAndRaisesToSevenOnDone() {
        launch()
        field.performTextReplacement("3a")
        field.performTextReplacement("1234")
        // Neither replacement was taken, so the field still shows the 17 it started with.
        field.assertTextEquals("17")
        field.performTextReplacement("3")
        // A value below the minimum is still saved as typed; only the Done action raises it.
        assertEquals(3, userNumber)
        field.performImeAction()
        assertEquals("The minimum unlock time is 7 seconds.", ShadowToast.getTextOfLatestToast())
        assertEquals(7, userNumber)
        field.assertTextEquals("7")
    }

    @Test fun unlockTimeIsClampedOnResumeAndPauseAndLockedWhileAWatcherRuns() {
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putInt("user_number", 2).commit()
        val scenario = launch()
        // The stored 2 is raised to 7 as soon as the screen starts.
        assertEquals(7, userNumber)
        field.performTextReplacement("5")
        // Moving back to STARTED pauses the activity, and the pause clamps the typed 5 back to 7.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(7, userNumber)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // With the scroll-killer watcher reported as running, an edit is refused with a dialog and
        // the stored value does not change.
        running(AppWatcherServiceSK::class.java)
        field.performTextReplacement("30")
        compose.onNodeWithText("Time can't be changed when the block is ON").assertIsDisplayed()
        assertEquals(7, userNumber)
        compose.onNodeWithText("Got it").performClick()
        compose.onNodeWithText("Time can't be changed when the block is ON").assertDoesNotExist()
    }

    @Test fun manualBlockExplainsAndAutomaticBlockOpensAccessibilitySettings() {
        launch()
        click("Manual block")
        compose.onNodeWithText("Select any app", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Got it").performClick()
        click("Automatic block")
        // Automatic block sends the user to the accessibility settings instead of showing a
        // dialog.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
    }

    @Test fun manualBlockExplainsNothingInHardMode() {
        launch("hardModeServiceEnabled")
        click("Manual block")
        compose.onNodeWithText("Select any app", substring = true).assertDoesNotExist()
    }

    // With the scroll killer (overlayServiceEnabled defaults to true) HardModeServiceC takes over
    @Test fun hardModeSwitchSavesAndSwapsTheServices() {
        launch()
        switch(0).performClick()
        assertTrue(appPrefs.getBoolean("hardModeServiceEnabled", false))
        // The intent is peeked rather than taken, so assertServices below still sees this start.
        val intent = shadowOf(app).peekNextStartedService()
        // The start carries this app's package as the unlocked app, with the unlock state on.
        assertEquals("com.dorlerio", intent.getStringExtra("unlocked_app"))
        assertTrue(intent.getBooleanExtra("unlock_state", false))
        assertServices(listOf(HardModeServiceC::class.java), listOf(OverlayService::class.java))
        switch(0).performClick()
        assertFalse(appPrefs.getBoolean("hardModeServiceEnabled", true))
        // Turning hard mode off starts the notification service before the overlay and stops the
        // hard mode service.
        assertServices(listOf(NotificationService::class.java, OverlayService::class.java), listOf(HardModeServiceC::class.java))
    }

    @Test fun hardModeWithoutScrollKillerStopsTheWatcherAndRestartsItWhenTurnedOff() {
        // Without the scroll killer, the plain HardModeService is used instead of
        // HardModeServiceC.
        appPrefs.edit().putBoolean("overlayServiceEnabled", false).commit()
        running(AppWatcherService::class.java)
        launch("manualBlockServiceEnabled")
        switch(0).performClick()
        // The running block is remembered so that it can be restarted when hard mode is turned
        // off.
        assertTrue(appPrefs.getBoolean("blockWasOn", false))
        assertServices(listOf(HardModeService::class.java), listOf(AppWatcherService::class.java))
        switch(0).performClick()
        assertServices(listOf(AppWatcherService::class.java), listOf(HardModeService::class.java))
    }

    @Test fun hardModeFromTheScrollKillerWatcherStopsIt() {
        appPrefs.edit().putBoolean("overlayServiceEnabled", false).commit()
        running(AppWatcherServiceSK::class.java)
        launch()
        switch(0).performClick()
        // The scroll-killer watcher is stopped in the same way as the plain one.
        assertServices(listOf(HardModeService::class.java), listOf(AppWatcherServiceSK::class.java))
    }

    @Test fun blockedAppsRowOpensTheAppList() {
        launch()
        click("blocked apps")
        assertEquals(AppListActivity::class.java.name, started().component!!.className)
    }

    @Test fun blockedAppsListIsLockedWhileABlockOrHardModeIsOn() {
        running(AppWatcherService::class.java)
        launch()
        click("blocked apps")
        compose.onNodeWithText("Blocked apps list can't be changed", substring = true).assertIsDisplayed()
        // The list screen is not opened while a block runs.
        assertNull(started())
        compose.onNodeWithText("Got it").performClick()
        compose.onNodeWithText("Blocked apps list can't be changed", substring = true).assertDoesNotExist()
    }

    @Test fun blockedAppsListIsLockedInHardMode() {
        launch("hardModeServiceEnabled")
        click("blocked apps")
        compose.onNodeWithText("Blocked apps list can't be changed", substring = true).assertIsDisplayed()
        assertNull(started())
    }

    // Without Pro: the cover swallows taps, Subscribe ends unpaid
    @Test fun paywallCoversProSettingsAndSubscribeStaysUnpaid() {
        launch()
        compose.onNodeWithText("per month", substring = true).performScrollTo().assertIsDisplayed()
        click("Phone-free timer")
        assertNull(started())
        // The trailing space narrows the substring match to the button.
        click("Subscribe ")
        // Lets the work started by the tap settle before the preference is read.
        compose.waitForIdle()
        assertFalse(appPrefs.getBoolean("is_active", false))
        compose.onNodeWithText("Subscribe ").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Manage subscription", substring = true).assertDoesNotExist()
    }

    // With Pro (set here by test code only)
    @Test fun proSettingsOpenTheirScreens() {
        // On this screen the is_active flag stands for Pro.
        launch("is_active")
        compose.onNodeWithText("Subscribe ").assertDoesNotExist()
        click("Phone-free timer")
        assertEquals(StopwatchActivity::class.java.name, started().component!!.className)
        click("Add quotes")
        assertEquals(QuotesSetupActivity::class.java.name, started().component!!.className)
        click("Manage subscription")
        // The link opened for managing the subscription has the store's site as its host.
        assertEquals("play.google.com", started().data!!.host)
    }

    @Test fun manageSubscriptionToastsWithoutABrowser() {
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so
        // opening the link fails here.
        shadowOf(app).checkActivities(true)
        launch("is_active")
        click("Manage subscription")
        assertEquals("Can't open the browser", ShadowToast.getTextOfLatestToast())
    }

    @Test fun mirrorSwitchAsksForTheCameraThenStoresTheBlockScreenType() {
        val scenario = launch("is_active")
        switch(1).performClick()
        // The first tap only asks for the camera, because that permission is not granted yet.
        scenario.onActivity { assertEquals(Manifest.permission.CAMERA, shadowOf(it).lastRequestedPermission.requestedPermissions[0]) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val blockScreenType = app.getSharedPreferences("GlobalState", Context.MODE_PRIVATE)
        // Once the camera is granted, a tap turns the mirror on and stores its type in
        // GlobalState; turning it off sets the quotes type again.
        switch(1).performClick()
        assertEquals("mirror_type", blockScreenType.getString("block_screen_type", null))
        switch(1).performClick()
        assertEquals("quotes_package_type", blockScreenType.getString("block_screen_type", null))
    }

    @Test fun notificationBlockerAsksForListenerAccessAndIsOnAfterReturn() {
        val scenario = launch("is_active")
        switch(2).performClick()
        // Okay in the explanation dialog leads to the notification listener settings.
        compose.onNodeWithText("Okay").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
        // Listing the blocker's component in this secure setting counts as granted listener
        // access.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationBlockerService::class.java).flattenToString())
        // Pausing and resuming runs the resume check again. This time it finds the access, saves
        // the flag and starts the blocker service.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(appPrefs.getBoolean("isNotificationBlockerEnabled", false))
        assertEquals(NotificationBlockerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        switch(2).assertIsOn()
    }

    @Test fun copyIconPutsTheSupportAddressOnTheClipboard() {
        launch()
        // The icon is found by its content description because it has no text.
        compose.onNodeWithContentDescription("Copy Email").performScrollTo().performClick()
        assertEquals("contact@mail.example", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Email address copied.", ShadowToast.getTextOfLatestToast())
    }
}
