package com.dorlerio.settings

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dorlerio.SlideshowNextImage
import com.dorlerio.SlideshowPreviousImage
import com.dorlerio.SubscriptionManager
import com.dorlerio.stopwatch.StopwatchActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @get:Rule val compose = createAndroidComposeRule<StopwatchActivity>()
    private val app: Context = ApplicationProvider.getApplicationContext()

    // Job 12: the phone-free timer counts from Start to Stop
    @Test fun stopwatchCountsTheTimeAwayFromThePhone() {
        compose.onNodeWithText("00:00:00").assertExists()
        compose.onNodeWithText("Start").performClick()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3725))
        compose.onNodeWithText("Stop").performClick()
        compose.onNodeWithText("01:02:05").assertExists()
        compose.onNodeWithText("Start").assertExists()
    }

    @Test fun slideshowArrowsWrapAround() {
        val images = mutableListOf(1, 2, 3, 4)
        val index = mutableStateOf(0)
        SlideshowPreviousImage(images, index)()
        assertEquals(3, index.value)
        SlideshowNextImage(images, index)()
        assertEquals(0, index.value)
        SlideshowNextImage(images, index)()
        assertEquals(1, index.value)
    }

    @Test fun formatPriceMovesTheEuroSignAndRemembersThePrice() {
        assertEquals("1.90€", SubscriptionManager.formatPrice(null, app))
        assertEquals("1,90€", SubscriptionManager.formatPrice("€ 1,90", app))
        assertEquals("2.49€", SubscriptionManager.formatPrice("2.49 €", app))
        assertEquals("2.49€", SubscriptionManager.formatPrice(null, app))
        assertEquals("$1.99", SubscriptionManager.formatPrice("$1.99", app))
        assertEquals("€free", SubscriptionManager.formatPrice("€free", app))
    }
}
