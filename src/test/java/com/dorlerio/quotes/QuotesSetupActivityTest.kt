/*
 * Drives the quotes setup screen under Robolectric and checks both the rows it shows and what it
 * writes to the "quotes" shared preferences. Each test sets the global Pro flag on
 * SubscriptionManager before launching. free() turns that flag off again, so a Pro test cannot
 * leave it set for the next test. Expected row texts are read from the same default_quotes raw
 * resource the screen uses. The last test calls the companion's deletion handler directly inside
 * onActivity, with a state list standing in for the shown rows, so it can check the package flag
 * without taps.
 */
package com.dorlerio.quotes

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorlerio.R
import com.dorlerio.SubscriptionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone, wider than the platform's 320dp dialog
class QuotesSetupActivityTest {
    /**
     * An empty rule launches nothing by itself; each test starts the activity through
     * ActivityScenario, and the rule then finds that composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so every assertion reads the preferences again after the screen has
     * written them.
     */
    private val quotes get() = app.getSharedPreferences("quotes", Context.MODE_PRIVATE)
    /**
     * Matches clickable nodes that neither take text nor show text. On this screen those are the
     * per-row remove icons, indexed in tree order, so removeIcons[1] is the second row of the open
     * bar.
     */
    private val removeIcons get() = compose.onAllNodes(hasClickAction() and !hasSetTextAction() and !hasText("", substring = true))
    private val defaultQuotes = app.resources.openRawResource(R.raw.default_quotes).bufferedReader().readLines()

    private fun launch(pro: Boolean): ActivityScenario<QuotesSetupActivity> {
        SubscriptionManager.isPro = pro
        return ActivityScenario.launch(QuotesSetupActivity::class.java)
    }

    @Before fun install() = shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET) // granted at install
    @After fun free() { SubscriptionManager.isPro = false }

    // Free user: default and custom bars, a bar opens and closes, a deletion is remembered, no adding
    @Test fun freeUserOpensBarDeletesQuoteAndIsNotEntitledToAdd() {
        launch(pro = false)
        compose.onNodeWithText("You").assertExists()
        assertEquals(0, compose.onAllNodes(hasText("Seneca")).fetchSemanticsNodes().size)
        // The search uses the unmerged tree so that the title text node is found on its own;
        // tapping it opens the default bar.
        compose.onNodeWithText("DorleRio", useUnmergedTree = true).performClick()
        compose.onNodeWithText(defaultQuotes[1]).assertExists()
        removeIcons[1].performClick()
        compose.onNodeWithText(defaultQuotes[1]).assertDoesNotExist()
        // The deleted quote is stored by its line number as a string, here "1" for the second
        // line.
        assertEquals(setOf("1"), quotes.getStringSet("deleted_default_quotes_numbers", null))
        // Deleting one quote out of the default package is not enough to set the package's flag.
        assertFalse(quotes.getBoolean("default_d", false))
        compose.onNodeWithText("DorleRio", useUnmergedTree = true).performClick()
        // A second tap on the title closes the bar, so even the untouched first quote is no longer
        // shown.
        compose.onNodeWithText(defaultQuotes[0]).assertDoesNotExist()
        compose.onNodeWithText("add quote").performClick()
        compose.onNodeWithText("Not entitled").assertExists()
    }

    // Pro user: author packages, typing and saving a custom quote (blank is not saved), deleting it
    @Test fun proUserAddsAndDeletesCustomQuote() {
        launch(pro = true)
        compose.onNodeWithText("Seneca").assertExists()
        compose.onNodeWithText("add quote").performClick()
        // Confirming a blank field must store nothing.
        compose.onNodeWithText("Confirm").performClick()
        assertTrue(quotes.getStringSet("custom_quotes", emptySet())!!.isEmpty())
        compose.onNodeWithText("add quote").performClick()
        // The search box also accepts text, so the dialog's field is taken as the last such node.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Call a friend instead.")
        compose.onNodeWithText("Confirm").performClick()
        assertEquals(setOf("Call a friend instead."), quotes.getStringSet("custom_quotes", null))
        compose.onNodeWithText("You", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Call a friend instead.").assertExists()
        removeIcons[0].performClick()
        compose.onNodeWithText("Call a friend instead.").assertDoesNotExist()
        // Removing the quote leaves an empty set under the key, not a missing key.
        assertEquals(emptySet<String>(), quotes.getStringSet("custom_quotes", null))
    }

    @Test fun searchOpensBarsAndFilters() {
        launch(pro = false)
        // The first text field is the search box. A query in capitals still finds the first
        // default quote, and the bar opens without a tap.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("PHONE")
        compose.onNodeWithText(defaultQuotes[0]).assertExists()
        compose.onNodeWithText(defaultQuotes[1]).assertDoesNotExist()
    }

    // A package is flagged only once every line number is stored; a repeated number does not count twice
    @Test fun packageIsFlaggedWhenAllItsQuotesAreDeleted() {
        launch(pro = true).onActivity { a ->
            val zeno = app.resources.openRawResource(R.raw.zeno_quotes).bufferedReader().readLines()
            val shown = mutableStateListOf(*zeno.toTypedArray())
            // Deletes every line except the last, with one call per line.
            zeno.dropLast(1).forEach { QuotesSetupActivity.handleCategoryBarQuoteDeletion(zeno, a, QuoteCategories.ZENO_Q, shown, it) }
            // Deletes the first line again. With n lines this makes n calls but only n - 1
            // distinct numbers, so the flag must stay off.
            QuotesSetupActivity.handleCategoryBarQuoteDeletion(zeno, a, QuoteCategories.ZENO_Q, shown, zeno[0])
            assertFalse(quotes.getBoolean("zeno_d", false))
            // The last distinct number completes the set, which flags the package and empties the
            // shown list.
            QuotesSetupActivity.handleCategoryBarQuoteDeletion(zeno, a, QuoteCategories.ZENO_Q, shown, zeno.last())
            assertTrue(quotes.getBoolean("zeno_d", false))
            assertTrue(shown.isEmpty())
        }
    }
}
