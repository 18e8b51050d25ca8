/*
 * Drives the block screens through ActivityScenario and the Compose test clock. Helpers install a
 * fake launchable package, launch a screen for a package and press the unlock button for a set
 * virtual time. Other helpers drain the shadow application's queues of started activities, started
 * services and stopped services. Each test compares the drained lists with the expected ones and
 * reads the leave and block counters from the stats preferences.
 */
package com.dorlerio.blocking

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import com.dorlerio.hardmode.BlockScreenHM
import com.dorlerio.hardmode.HardModeService
import com.dorlerio.hardmodewithscrollkiller.BlockScreenHMC
import com.dorlerio.hardmodewithscrollkiller.HardModeServiceC
import com.dorlerio.hardmodewithscrollkiller.OverlayServiceC
import com.dorlerio.quotes.QuoteCategories
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK
import com.dorlerio.scrollkillerfeature.DorleRioScreen
import org.robolectric.RuntimeEnvironment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorlerio.AppWatcherService
import com.dorlerio.BlockScreen
import com.dorlerio.NotificationService
import com.dorlerio.R
import com.dorlerio.StatsHandler
import com.dorlerio.scrollkillerfeature.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so that the whole block screen is on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class BlockScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The getters re-read the preferences on every use, so each check sees the latest stored
     * count, with 0 before anything is written.
     */
    private val stats get() = app.getSharedPreferences("stats_data", Context.MODE_PRIVATE)
    private val leaves get() = stats.getInt("leave_count", 0)

    /**
     * Registers the package together with a Main activity that has a MAIN/LAUNCHER filter, so
     * launcher-intent lookups for that package find an activity.
     */
    private fun install(pkg: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * The package goes in as the app_package extra. Without arguments, this launches BlockScreen
     * for com.instagram.android.
     */
    private fun launch(screen: Class<out Activity> = BlockScreen::class.java, pkg: String = "com.instagram.android") =
        ActivityScenario.launch<Activity>(Intent(app, screen).putExtra("app_package", pkg))

    /**
     * With autoAdvance off, the clock moves only by the given amount. The finger goes down and is
     * never lifted, so the caller must send up() or turn autoAdvance back on.
     */
    private fun hold(ms: Long) {
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("(press and hold)").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(ms)
    }

    /**
     * generateSequence stops at the first null, so each call empties its queue. A later call sees
     * only what was started after it.
     */
    private fun activities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    private fun services() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
    private fun stopped() = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()

    // The notes; holding the unlock button for the unlock time (not less) opens the blocked app
    @Test fun holdingUnlockOpensBlockedAppAndStopsWatcher() {
        install("com.instagram.android")
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("user_text", "call mum").commit()
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putInt("user_number", 7).commit()
        val scenario = launch()
        compose.onNodeWithText("call mum").assertExists()
        // A 6000 ms press, released and followed by 10 s more, must start no activity. The 7100 ms
        // press after it must open the app.
        hold(6000)
        compose.onNodeWithText("(press and hold)").performTouchInput { up() }
        compose.mainClock.advanceTimeBy(10_000)
        assertEquals(emptyList<Intent>(), activities())
        hold(7100)
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        // One unlock is expected to stop AppWatcherService, start OverlayService before
        // NotificationService, finish the screen and leave leave_count at 0.
        assertEquals(listOf("com.instagram.android"), activities().map { it.`package` ?: it.component!!.packageName })
        assertEquals(listOf(AppWatcherService::class.java.name), stopped())
        assertEquals(listOf(OverlayService::class.java, NotificationService::class.java).map { it.name }, services())
        scenario.onActivity { assertTrue(it.isFinishing) }
        scenario.close()
        assertEquals(0, leaves)
    }

    @Test fun stopScrollingBackAndLeavingEachCountOneLeave() {
        launch()
        compose.onNodeWithText("stop scrolling").performClick()
        // Three ways of leaving (the text button, Back, and moving the activity back to CREATED)
        // each raise leave_count by one. The first two must also send a home intent.
        assertTrue(activities().single().hasCategory(Intent.CATEGORY_HOME))
        assertEquals(1, leaves)
        launch().onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        assertTrue(activities().single().hasCategory(Intent.CATEGORY_HOME))
        assertEquals(2, leaves)
        launch().moveToState(Lifecycle.State.CREATED)
        assertEquals(3, leaves)
    }

    // The warning comes on the fifth block only outside the listed countries; its button after 5 s
    @Test fun friendlyWarningOnFifthBlockOutsideListedCountries() {
        stats.edit().putInt("block_count", 4).commit()
        launch()
        compose.onNodeWithText("Sorry", substring = true).assertDoesNotExist()
        // The new locale applies to activities launched from here on. block_count is written again
        // so this launch also starts from 4.
        RuntimeEnvironment.setQualifiers("+pt-rBR")
        stats.edit().putInt("block_count", 4).commit()
        launch()
        compose.onNodeWithText("Sorry", substring = true).assertExists()
        compose.onNodeWithText("Ok Cool").assertDoesNotExist()
        // The Ok Cool button must not exist until 5000 ms of test clock have passed.
        compose.mainClock.advanceTimeBy(5000)
        compose.onNodeWithText("Ok Cool").performClick()
        compose.onNodeWithText("Sorry", substring = true).assertDoesNotExist()
        assertEquals(6, StatsHandler.getBlockCount(app))
    }

    // Free users get a default quote, Pro users a quote package; deleted quotes and packages are skipped
    @Test fun quoteWhileHoldingSkipsDeletedQuotesAndPackages() {
        val lines = { id: Int -> app.resources.openRawResource(id).bufferedReader().readLines() }
        val quotes = app.getSharedPreferences("quotes", Context.MODE_PRIVATE)
        quotes.edit().putStringSet("deleted_default_quotes_numbers", setOf("0", "1", "2", "3")).commit()
        val free = launch()
        hold(500)
        compose.onNodeWithText(lines(R.raw.default_quotes)[4]).assertExists()
        compose.mainClock.autoAdvance = true
        free.close()
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putBoolean("is_active", true).commit()
        quotes.edit().putStringSet("deleted_zeno_quotes_numbers", setOf("0", "1")).putBoolean("default_d", true)
            .apply { QuoteCategories.values().filter { it.resourceID != R.raw.zeno_quotes }.forEach { c -> putBoolean(c.isPackageDeletedKey, true) } }.commit()
        launch()
        hold(500)
        compose.onNodeWithText(lines(R.raw.zeno_quotes)[2]).assertExists()
        compose.onNodeWithText("-Zeno of Citium").assertExists()
    }

    // Each screen's unlock hands the app back to its own service
    @Test fun hardModeAndScrollKillerScreensUnlockThroughTheirServices() {
        install("com.instagram.android")
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putInt("user_number", 7).commit()
        for ((screen, started, stoppedServices) in listOf(
                Triple(BlockScreenHM::class.java, listOf(HardModeService::class.java), emptyList()),
                Triple(BlockScreenHMC::class.java, listOf(HardModeServiceC::class.java, OverlayServiceC::class.java), emptyList()),
                Triple(DorleRioScreen::class.java, listOf(OverlayService::class.java), listOf(AppWatcherServiceSK::class.java.name)))) {
            // The previous hold left autoAdvance off, so each round turns it back on before
            // launching.
            compose.mainClock.autoAdvance = true
            val scenario = launch(screen)
            hold(7100)
            compose.mainClock.autoAdvance = true
            compose.waitForIdle()
            scenario.close()
            assertEquals(listOf("com.instagram.android"), activities().map { it.`package` ?: it.component!!.packageName })
            val intents = generateSequence { shadowOf(app).nextStartedService }.toList()
            assertEquals(started.map { it.name }, intents.map { it.component!!.className })
            // Only the hard-mode screens are checked for unlock_state on their first started
            // intent. Only DorleRioScreen is expected to stop a service, AppWatcherServiceSK.
            if (screen != DorleRioScreen::class.java) assertTrue(intents[0].getBooleanExtra("unlock_state", false))
            assertEquals(stoppedServices, stopped())
        }
        // A package with no launcher activity: the unlock still reaches the services and the screen closes
        for ((screen, started) in listOf(BlockScreenHM::class.java to listOf(HardModeService::class.java),
                BlockScreenHMC::class.java to listOf(HardModeServiceC::class.java, OverlayServiceC::class.java))) {
            // This package is never installed, so no launcher activity exists. The test expects no
            // activity to start, the services to start all the same and the screen to finish.
            val scenario = launch(screen, "org.example.nolauncher")
            hold(7100)
            compose.mainClock.autoAdvance = true
            compose.waitForIdle()
            assertEquals(emptyList<Intent>(), activities())
            assertEquals(started.map { it.name }, services())
            scenario.onActivity { assertTrue(it.isFinishing) }
            scenario.close()
        }
    }
}
