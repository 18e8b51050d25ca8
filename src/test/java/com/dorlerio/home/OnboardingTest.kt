/*
 * Holds the helpers shared by the home tests and tests the permission chain MainActivity walks on
 * launch. The chain goes from usage access to overlay to battery exemption, with an autostart step
 * for one manufacturer. Each grant helper fakes one permission through a Robolectric shadow, and
 * each screen moves on when it is resumed after its grant. launch and build record a closer in
 * opened, and closeAll runs the closers newest first after each test.
 */
package com.dorlerio.home

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorlerio.IntroductionScreen
import com.dorlerio.MainActivity
import com.dorlerio.permissions.AutostartPermission
import com.dorlerio.permissions.NotificationsPermission
import com.dorlerio.permissions.OptimizationPermission
import com.dorlerio.permissions.OverlayPermission
import com.dorlerio.permissions.UsageStatsPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager

internal val app: Application get() = ApplicationProvider.getApplicationContext()
internal val appPrefs get() = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

/**
 * Adds a daily usage entry for the app's own package spanning 0 to Long.MAX_VALUE, so any queried
 * range returns it. After this, permissionChain shows the chain moving past usage access.
 */
internal fun grantUsageStats() = shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
    UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
        .setPackageName(app.packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).build())

/**
 * Marks the app's package as exempt from battery optimisation in the shadow PowerManager.
 */
internal fun grantBattery() = shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

/** Grants the whole chain; firstLaunch = false also ends the first launch, so the home screen shows. */
internal fun grantAll(firstLaunch: Boolean = false) {
    grantUsageStats(); ShadowSettings.setCanDrawOverlays(true); grantBattery()
    // firstLaunch = true leaves isFirstLaunch unset, so MainActivity takes its first-launch path.
    if (!firstLaunch) appPrefs.edit().putBoolean("isFirstLaunch", false).commit()
    // keeps the info message, which asks its fixed URLs, off the home screen
    app.getSharedPreferences("info_message_data", Context.MODE_PRIVATE).edit().putInt("displayCount", 5).commit()
}

/** Every activity started since the last call, by class name (or action). */
internal fun started(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
    .map { it.component?.className ?: it.action ?: "" }.toList()

/** What a test opened, closed after it: an activity left open keeps the next test's Compose from getting idle. */
private val opened = mutableListOf<() -> Unit>()
/**
 * ActivityScenario.launch drives the activity to resumed, and its close is queued for closeAll.
 */
internal fun <T : Activity> launch(c: Class<T>) = ActivityScenario.launch(c).also { opened += it::close }
/**
 * setup runs create, start, postCreate, resume and visible; the closer pauses, stops and destroys
 * the activity.
 */
internal fun <T : Activity> build(c: Class<T>) = Robolectric.buildActivity(c).setup().also { opened += { it.pause().stop().destroy() } }
/**
 * runCatching keeps one failing closer from skipping the rest. Clearing stops closers from
 * carrying over into the next test.
 */
internal fun closeAll() { opened.reversed().forEach { runCatching(it) }; opened.clear() }

/**
 * Pausing and resuming makes the activity run its resume-time check again after a grant.
 */
internal fun <T : Activity> resumeAgain(c: org.robolectric.android.controller.ActivityController<T>) = c.pause().resume()

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    @Before fun install() = shadowOf(app).grantPermissions(Manifest.permission.INTERNET) // granted at install
    @After fun close() = closeAll()

    // Fresh install → usage access → overlay → battery → back to MainActivity
    @Test fun permissionChain() {
        // With nothing granted, MainActivity opens the usage-access screen first.
        launch(MainActivity::class.java)
        assertEquals(listOf(UsageStatsPermission::class.java.name), started())

        val usage = build(UsageStatsPermission::class.java)
        compose.onNodeWithText("Access usage statistics").assertExists()
        compose.onNodeWithText("Give permission").performClick()
        assertEquals(listOf(Settings.ACTION_USAGE_ACCESS_SETTINGS), started())
        // Back on this screen starts an ACTION_MAIN intent.
        usage.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf(Intent.ACTION_MAIN), started())
        // After the grant, the resumed screen starts OverlayPermission and finishes itself.
        grantUsageStats(); resumeAgain(usage)
        assertEquals(listOf(OverlayPermission::class.java.name), started())
        assertTrue(usage.get().isFinishing)
        // The activity is destroyed here, so the closer that build registered runs again in
        // closeAll, where runCatching absorbs any failure.
        usage.pause().stop().destroy()

        val overlay = build(OverlayPermission::class.java)
        compose.onNodeWithText("2/3").assertExists()
        compose.onNodeWithText("Give permission").performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        // The settings intent names this package as a package: URI.
        assertEquals("package:${app.packageName}", settings.dataString)
        ShadowSettings.setCanDrawOverlays(true); resumeAgain(overlay)
        assertEquals(listOf(OptimizationPermission::class.java.name), started())
        overlay.pause().stop().destroy()

        val battery = build(OptimizationPermission::class.java)
        // With the exemption granted, the battery step returns to MainActivity and finishes.
        grantBattery(); resumeAgain(battery)
        assertEquals(listOf(MainActivity::class.java.name), started())
        assertTrue(battery.get().isFinishing)
    }

    // Android 13+ first launch → NotificationsPermission → IntroductionScreen until it is gone through
    @Test fun firstLaunchOnAndroid13() {
        grantAll(firstLaunch = true)
        val main = launch(MainActivity::class.java)
        // The first launch clears isFirstLaunch and sets showIntroForNewerAndroid.
        assertFalse(appPrefs.getBoolean("isFirstLaunch", true))
        assertTrue(appPrefs.getBoolean("showIntroForNewerAndroid", false))
        assertTrue(NotificationsPermission::class.java.name in started())

        val notifications = build(NotificationsPermission::class.java).get()
        val asked = shadowOf(notifications).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Feeding a granted result back finishes the screen.
        notifications.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(notifications.isFinishing)

        // Moving to STARTED pauses the resumed activity; moving back to RESUMED makes it check
        // again and open IntroductionScreen.
        main.moveToState(androidx.lifecycle.Lifecycle.State.STARTED).moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        assertTrue(IntroductionScreen::class.java.name in started())
        val intro = build(IntroductionScreen::class.java)
        // Next and then Start finish the intro, clear its flag and return to MainActivity.
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Start").performClick()
        assertFalse(appPrefs.getBoolean("showIntroForNewerAndroid", true))
        assertTrue(intro.get().isFinishing)
        assertEquals(listOf(MainActivity::class.java.name), started())

        appPrefs.edit().putBoolean("hardModeServiceEnabled", true).commit() // read on resume: the home screen recomposes
        main.moveToState(androidx.lifecycle.Lifecycle.State.STARTED).moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertEquals(emptyList<String>(), started()) // no intro, and the notification screen not again
    }

    // Xiaomi: the overlay step asks for the popup windows first, and autostart replaces the battery step
    @Test fun xiaomiBranches() {
        // ShadowBuild makes Build.MANUFACTURER report the value set here.
        ShadowBuild.setManufacturer("Xiaomi")
        val overlay = build(OverlayPermission::class.java)
        compose.onNodeWithText("Give permission").performClick()
        // The first tap opens a dialog rather than an activity.
        assertEquals(emptyList<String>(), started())
        compose.onNodeWithText("Cancel").performClick()
        // Cancel dismisses the dialog.
        compose.onNodeWithText("Go to Settings").assertDoesNotExist()
        compose.onNodeWithText("Give permission").performClick()
        compose.onNodeWithText("Go to Settings").performClick()
        // Go to Settings starts the editor activity by its class name.
        assertEquals(listOf("com.miui.permcenter.permissions.PermissionsEditorActivity"), started())
        ShadowSettings.setCanDrawOverlays(true); resumeAgain(overlay)
        // For this manufacturer, the overlay step is followed by AutostartPermission.
        assertEquals(listOf(AutostartPermission::class.java.name), started())
        overlay.pause().stop().destroy()

        // usage and overlay granted, battery not: Xiaomi skips the battery step; autostart denied
        grantUsageStats()
        // The op is set by its number through the shadow AppOpsManager, for this process's uid and
        // package.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(10008, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        launch(MainActivity::class.java)
        // The battery exemption is not granted, yet the launch goes straight to
        // AutostartPermission.
        assertEquals(listOf(AutostartPermission::class.java.name), started())
    }

    // not Xiaomi: a missing battery exemption leads to OptimizationPermission, each granted step is skipped
    @Test fun chainStopsAtFirstMissingPermission() {
        grantUsageStats()
        launch(MainActivity::class.java)
        // With usage access granted, the chain starts at the overlay step.
        assertEquals(listOf(OverlayPermission::class.java.name), started())
        ShadowSettings.setCanDrawOverlays(true)
        launch(MainActivity::class.java)
        assertEquals(listOf(OptimizationPermission::class.java.name), started())
        grantBattery()
        launch(MainActivity::class.java)
        // With all three granted, the home screen shows its start button.
        compose.onNodeWithText("block social media now").assertExists()
    }
}
