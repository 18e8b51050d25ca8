/*
 * Compose tests of MainActivity's home screen. home() grants every permission, ends the first
 * launch and backdates "firstLaunchDate1" by the given days. That date decides whether the stats
 * line, share link and review prompt appear. Service starts and stops are read from the shadow
 * application's queues, drained right after launch so later checks see only what a click caused.
 * running() makes ActivityManager report chosen services as running, and online() sets the active
 * network's transport for the review prompt.
 */
package com.dorlerio.home

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dorlerio.AppWatcherService
import com.dorlerio.MainActivity
import com.dorlerio.NewSettingsActivity
import com.dorlerio.NotificationService
import com.dorlerio.hardmode.HardModeService
import com.dorlerio.hardmodewithscrollkiller.HardModeServiceC
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK
import com.dorlerio.scrollkillerfeature.OverlayService
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone: the share link lies below 470dp
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    @Before fun install() = shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET) // granted at install
    @After fun close() = closeAll()
    /**
     * Matches a node that is clickable, not a switch, not a text field and has no text. Every
     * string contains "", so hasText("", substring = true) matches any node with text, and its
     * negation keeps only textless nodes.
     */
    private val infoIcon = hasClickAction() and !isToggleable() and !hasSetTextAction() and !hasText("", substring = true)

    /** Permissions granted, first launch over; days since the first launch and app_preferences flags. */
    private fun home(days: Long = 0, vararg flags: Pair<String, Boolean>): ActivityScenario<MainActivity> {
        grantAll()
        // Stored in ISO form; home(15) means the first launch was 15 days ago.
        appPrefs.edit().putString("firstLaunchDate1", LocalDate.now().minusDays(days).toString())
            .apply { flags.forEach { putBoolean(it.first, it.second) } }.commit()
        return launch(MainActivity::class.java)
    }

    /**
     * Returns the intents themselves, so a test can read their extras.
     */
    private fun services() = generateSequence { shadowOf(app).nextStartedService }.toList()
    private fun serviceNames() = services().map { it.component!!.className }
    private fun stopped() = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()

    /**
     * Replaces the list ActivityManager reports, so a later call with other classes drops the
     * earlier ones.
     */
    private fun running(vararg classes: Class<*>) = shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
        classes.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) } })

    /**
     * A null transport leaves the capabilities without any transport, which the review test
     * expects to count as offline.
     */
    private fun online(transport: Int?) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        transport?.let { shadowOf(caps).addTransportType(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test fun notesAreSavedAndBackAfterRestart() {
        val scenario = home()
        // Typing alone stores the text under "user_text", before any restart.
        compose.onNode(hasSetTextAction()).performTextInput("call mum")
        assertEquals("call mum", app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("user_text", null))
        scenario.recreate()
        compose.onNodeWithText("call mum").assertExists()
    }

    @Test fun startButtonStartsTheManualBlock() {
        // services() drains the starts made at launch.
        home(); services()
        compose.onNodeWithText("block social media now").performClick()
        assertTrue(AppWatcherService::class.java.name in serviceNames())
        compose.onNodeWithText("blocked").assertExists()
    }

    @Test fun startButtonInHardModeOrWhileScrollKillerBlocks() {
        home(0, "hardModeServiceEnabled" to true); services()
        compose.onNodeWithText("block social media now").performClick()
        compose.onNodeWithText("Can't turn off DorleRio when the block is on.").assertExists()
        assertFalse(AppWatcherService::class.java.name in serviceNames())

        // AppWatcherServiceSK is now reported as running, and hard mode is off.
        running(AppWatcherServiceSK::class.java)
        appPrefs.edit().putBoolean("hardModeServiceEnabled", false).commit()
        // A second MainActivity reads the new state; its launch starts are drained before the
        // click.
        launch(MainActivity::class.java); services()
        // Clicking the button, which now shows "blocked", starts nothing.
        compose.onNodeWithText("blocked").performClick()
        assertEquals(emptyList<String>(), serviceNames())
    }

    @Test fun scrollKillerSwitch() {
        home(); services()
        // The only toggleable node is the scroll-killer switch. Turning it off stores false and
        // stops OverlayService, then AppWatcherServiceSK.
        compose.onNode(isToggleable()).performClick()
        assertFalse(appPrefs.getBoolean("overlayServiceEnabled", true))
        assertEquals(listOf(OverlayService::class.java.name, AppWatcherServiceSK::class.java.name), stopped())
        // Turning it back on starts only OverlayService.
        compose.onNode(isToggleable()).performClick()
        assertTrue(appPrefs.getBoolean("overlayServiceEnabled", false))
        assertEquals(listOf(OverlayService::class.java.name), serviceNames())
    }

    @Test fun switchSwapsHardModeServicesAndIsRefusedWhileScrollKillerBlocks() {
        home(0, "hardModeServiceEnabled" to true); services()
        // In hard mode the switch swaps services: HardModeServiceC stops and HardModeService
        // starts.
        compose.onNode(isToggleable()).performClick()
        assertEquals(listOf(HardModeServiceC::class.java.name), stopped())
        val plain = services().single()
        assertEquals(HardModeService::class.java.name, plain.component!!.className)
        // The plain service starts with "com.dorlerio" as unlocked_app and with unlock_state true.
        assertEquals("com.dorlerio", plain.getStringExtra("unlocked_app"))
        assertTrue(plain.getBooleanExtra("unlock_state", false))
        // Switching on again swaps the services back.
        compose.onNode(isToggleable()).performClick()
        assertEquals(listOf(HardModeService::class.java.name), stopped())
        assertEquals(listOf(HardModeServiceC::class.java.name), serviceNames())

        running(AppWatcherServiceSK::class.java)
        // While AppWatcherServiceSK runs, the switch is refused with a toast; the flag stays on
        // and nothing is started or stopped.
        compose.onNode(isToggleable()).performClick()
        assertEquals("Can't turn off when the block is on.", ShadowToast.getTextOfLatestToast())
        assertTrue(appPrefs.getBoolean("overlayServiceEnabled", false))
        assertEquals(emptyList<String>(), serviceNames() + stopped())
    }

    // startServiceIfNecessary: exactly one of the three services, NotificationService outside hard mode
    @Test fun servicesStartedWithTheHomeScreen() {
        // Sets both flags, opens a new MainActivity and returns the simple names of the services
        // it started.
        fun startedWith(overlay: Boolean, hard: Boolean): List<String> {
            appPrefs.edit().putBoolean("overlayServiceEnabled", overlay).putBoolean("hardModeServiceEnabled", hard).commit()
            launch(MainActivity::class.java)
            return serviceNames().map { it.substringAfterLast('.') }
        }
        grantAll()
        // Overlay on and hard mode off start OverlayService, then NotificationService.
        assertEquals(listOf("OverlayService", "NotificationService"), startedWith(true, false))
        assertEquals(listOf("HardModeServiceC"), startedWith(true, true))
        assertEquals(listOf("HardModeService"), startedWith(false, true))
        assertEquals(listOf("NotificationService"), startedWith(false, false))
        // With AppWatcherService reported running, nothing is started.
        running(AppWatcherService::class.java)
        assertEquals(emptyList<String>(), startedWith(false, false))
    }

    // Info icon, stats line, share link, review dialog, Back
    @Test fun homeExtras() {
        // The stats line shows this leave count.
        app.getSharedPreferences("stats_data", Context.MODE_PRIVATE).edit().putInt("leave_count", 3).commit()
        online(NetworkCapabilities.TRANSPORT_WIFI)
        // Fifteen days is past every threshold, so the stats line, share link and review prompt
        // can all appear.
        val scenario = home(15)
        compose.onNodeWithText("Your Review Means The World To Me !").assertExists()
        compose.onNodeWithText("Not Now").performClick()
        compose.onNodeWithText("Your Review Means The World To Me !").assertDoesNotExist()

        compose.onNodeWithText("meaningful instead of social media 3 times.", substring = true).assertExists()
        compose.onNodeWithText("Share Link To DorleRio").performClick()
        // The share link opens a chooser wrapping an ACTION_SEND intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("App that helps you focus"))

        compose.onNode(infoIcon).performClick()
        compose.onNodeWithText("Want to do something else instead when blocked?", substring = true).assertExists()

        // Back finishes the activity and starts a home-category intent.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test fun settingsLinkOpensNewSettings() {
        // started() drains the activities started at launch.
        home(); started()
        compose.onNodeWithText("settings", substring = true).performClick()
        assertEquals(listOf(NewSettingsActivity::class.java.name), started())
    }

    // the stats line after more than 4 days, the share link after more than 7
    @Test fun dayThresholds() {
        grantAll()
        fun shown(days: Long, text: String): Boolean {
            appPrefs.edit().putString("firstLaunchDate1", LocalDate.now().minusDays(days).toString()).commit()
            val scenario = launch(MainActivity::class.java)
            // Each scenario is closed before the next one, so only this launch's nodes count.
            val found = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
            scenario.close()
            return found
        }
        // The stats line needs more than four days: 4 hides it, while 5 and 7 show it.
        assertEquals(listOf(false, true, true), listOf(4L, 5L, 7L).map { shown(it, "meaningful instead") })
        // The share link needs more than seven days: 7 hides it and 8 shows it.
        assertEquals(listOf(false, true), listOf(7L, 8L).map { shown(it, "Share Link") })
    }

    // first prompt after more than 14 days online; again only 30 days after the first; never after Leave Review
    @Test fun reviewTiming() {
        grantAll()
        fun shown(days: Long, online: Int?, vararg prefs: Pair<String, Any>): Boolean {
            online(online)
            appPrefs.edit().putString("firstLaunchDate1", LocalDate.now().minusDays(days).toString()).apply {
                // Non-Boolean values are stored as strings, so a LocalDate is written in ISO form.
                prefs.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) }
            }.commit()
            val scenario = launch(MainActivity::class.java)
            val found = compose.onAllNodes(hasText("Leave Review")).fetchSemanticsNodes().isNotEmpty()
            scenario.close()
            return found
        }
        // Fourteen days is too early, even online.
        assertFalse(shown(14, NetworkCapabilities.TRANSPORT_WIFI))
        // Fifteen days without a transport shows no prompt.
        assertFalse(shown(15, null))
        assertTrue(shown(15, NetworkCapabilities.TRANSPORT_CELLULAR))
        // The first showing clears isFirstTryForReview.
        assertFalse(appPrefs.getBoolean("isFirstTryForReview", true))
        val wifi = NetworkCapabilities.TRANSPORT_WIFI
        // A second showing needs more than 30 days after firstReviewDate: 30 hides it and 31 shows
        // it.
        assertFalse(shown(60, wifi, "firstReviewDate" to LocalDate.now().minusDays(30)))
        assertTrue(shown(60, wifi, "firstReviewDate" to LocalDate.now().minusDays(31)))
        // the showing after the month is the last one
        assertFalse(appPrefs.getBoolean("shouldTry", true))

        // Both flags are reset, so a first prompt can show again.
        appPrefs.edit().putBoolean("shouldTry", true).putBoolean("isFirstTryForReview", true).commit()
        online(wifi)
        home(15)
        // Leave Review clears shouldTry, so the prompt is not shown again.
        compose.onNodeWithText("Leave Review").performClick()
        assertFalse(appPrefs.getBoolean("shouldTry", true))
    }
}
