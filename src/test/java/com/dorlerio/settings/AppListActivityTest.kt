/*
 * Checks the app list screen against packages registered in Robolectric's shadow package manager,
 * and reads the saved choices back from the "checkbox_states" preferences. install() decides for
 * each package whether it gets a launcher activity, and the screen's listing follows that. launch
 * and closeAll come from the home test helpers.
 */
package com.dorlerio.settings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dorlerio.AppListActivity
import com.dorlerio.home.closeAll
import com.dorlerio.home.launch
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppListActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Read again on each access, so it reflects every toggle as soon as the screen saves it.
     */
    private val checked get() = app.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE).getStringSet("checked_apps", emptySet())

    @After fun close() = closeAll()

    private fun install(pkg: String, label: String, launchable: Boolean = true) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            // The label is the name the list shows and the name the search matches against.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        // A main activity with a MAIN/LAUNCHER filter is what makes the package count as
        // launchable.
        if (launchable) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    // Launchable apps only, filtered by name, each checkbox saved
    @Test fun listsLaunchableAppsFiltersByNameAndSavesCheckboxes() {
        install("com.instagram.android", "Instagram")
        install("com.zhiliaoapp.musically", "TikTok")
        // Installed without a launcher entry, so it must not appear in the list.
        install("com.android.providers.media", "Media Storage", launchable = false)
        launch(AppListActivity::class.java)
        compose.onNodeWithText("TikTok").assertExists()
        compose.onNodeWithText("Media Storage").assertDoesNotExist()
        compose.onNodeWithText("DorleRio").assertDoesNotExist()
        // A capitalised query still matches, which leaves only the one app whose label contains
        // it.
        compose.onNode(hasSetTextAction()).performTextInput("INSTA")
        compose.onNodeWithText("TikTok").assertDoesNotExist()
        compose.onAllNodes(isToggleable())[0].performClick()
        // The stored set holds package names, not labels; a second tap on the same box removes the
        // entry again.
        assertEquals(setOf("com.instagram.android"), checked)
        compose.onAllNodes(isToggleable())[0].performClick()
        assertEquals(emptySet<String>(), checked)
    }

    @Test fun savedCheckboxesAreShownAgain() {
        install("com.instagram.android", "Instagram")
        // The set is committed before launch so the screen can read it when it starts.
        app.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE).edit()
            .putStringSet("checked_apps", setOf("com.instagram.android")).commit()
        launch(AppListActivity::class.java)
        compose.onAllNodes(isToggleable())[0].assertIsOn()
    }
}
