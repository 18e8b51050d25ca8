/*
 * Covers rules that need little or no screen: the stopwatch's elapsed time under a moved shadow
 * clock, the wrap-around of the slideshow arrows, price formatting in SubscriptionManager, and the
 * downgrade when cached purchase data shows Pro expired. The downgrade test seeds the library's
 * cache in the default shared preferences. It then drains the main looper so that callbacks arrive
 * before the assertions. The After hook clears the Purchases singleton by reflection after every
 * test.
 */
package com.dorlerio.settings

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorlerio.BlockScreenType
import com.revenuecat.purchases.Purchases
import com.dorlerio.SlideshowNextImage
import com.dorlerio.SlideshowPreviousImage
import com.dorlerio.SubscriptionManager
import com.dorlerio.stopwatch.StopwatchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val appPrefs get() = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    // RevenueCat keeps its first instance (and that test's cache) for the whole JVM
    @After fun forgetRevenueCat() = Purchases::class.java.getDeclaredField("backingFieldSharedInstance").run {
        // The field is private and static, so it has to be made accessible and is set with a null
        // receiver.
        isAccessible = true
        set(null, null)
    }

    // The phone-free timer counts from Start to Stop
    @Test fun stopwatchCountsTheTimeAwayFromThePhone() {
        // use closes the scenario when the block ends.
        ActivityScenario.launch(StopwatchActivity::class.java).use {
            compose.onNodeWithText("00:00:00").assertExists()
            compose.onNodeWithText("Start").performClick()
            // 3725 s is 1 h, 2 min and 5 s, which shows as 01:02:05 after Stop.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3725))
            compose.onNodeWithText("Stop").performClick()
            compose.onNodeWithText("01:02:05").assertExists()
            compose.onNodeWithText("Start").assertExists()
        }
    }

    @Test fun slideshowArrowsWrapAround() {
        val images = mutableListOf(1, 2, 3, 4)
        val index = mutableStateOf(0)
        // Previous from index 0 wraps to the last index, 4 minus 1, which is 3.
        SlideshowPreviousImage(images, index)()
        assertEquals(3, index.value)
        // Next from 3 wraps back to 0, and the following call simply steps to 1.
        SlideshowNextImage(images, index)()
        assertEquals(0, index.value)
        SlideshowNextImage(images, index)()
        assertEquals(1, index.value)
    }

    @Test fun formatPriceMovesTheEuroSignAndRemembersThePrice() {
        // With no price given yet, the method falls back to 1.90€.
        assertEquals("1.90€", SubscriptionManager.formatPrice(null, app))
        // A leading euro sign moves to the end, the space is dropped and the decimal comma is
        // kept.
        assertEquals("1,90€", SubscriptionManager.formatPrice("€ 1,90", app))
        assertEquals("2.49€", SubscriptionManager.formatPrice("2.49 €", app))
        // A null now returns the last price formatted, 2.49€.
        assertEquals("2.49€", SubscriptionManager.formatPrice(null, app))
        // Prices in other currencies, and a euro text without an amount, come back unchanged.
        assertEquals("$1.99", SubscriptionManager.formatPrice("$1.99", app))
        assertEquals("€free", SubscriptionManager.formatPrice("€free", app))
    }

    // A cached RevenueCat answer with Pro expired, while Pro was on
    @Test fun downgradeTurnsTheNotificationBlockerOffAndResetsTheBlockScreenType() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.INTERNET)
        val key = "com.revenuecat.purchases.REVENUECAT_API_KEY"
        // Both entries are committed to the default preferences before the check runs, so the
        // answer can come from that cache.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("$key.new", "tester").putString("$key.tester", """
            {"schema_version":3,"request_date":"2024-01-01T00:00:00Z","subscriber":{"first_seen":"2023-01-01T00:00:00Z",
            "original_app_user_id":"tester","non_subscriptions":{},"entitlements":{"Pro":{"product_identifier":"pro",
            "purchase_date":"2023-11-01T00:00:00Z","expires_date":"2023-12-01T00:00:00Z"}},"subscriptions":{"pro":{"store":"play_store",
            "period_type":"normal","is_sandbox":false,"purchase_date":"2023-11-01T00:00:00Z","original_purchase_date":"2023-11-01T00:00:00Z",
            "expires_date":"2023-12-01T00:00:00Z"}}}}
        """).commit()
        // Every Pro-only state is switched on first, so the downgrade has something to undo.
        appPrefs.edit().putBoolean("isNotificationBlockerEnabled", true).putBoolean("is_active", true).commit()
        BlockScreenType(app).blockScreenType = "mirror_type"
        SubscriptionManager.isPro = true
        var active: Boolean? = null
        // Records the reported status; the error callback does nothing.
        SubscriptionManager.checkSubscriptionStatus(app, { active = it }, { })
        // Runs the callbacks posted to the main looper before the assertions read their results.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, active)
        assertFalse(appPrefs.getBoolean("isNotificationBlockerEnabled", true))
        assertFalse(SubscriptionManager.isProActive(app))
        assertEquals("quotes_package_type", BlockScreenType(app).blockScreenType)
        // The expired purchase in the cache still counts as a past purchase.
        assertTrue(SubscriptionManager.hasMadePurchaseBefore())
    }
}
