/*
 * Launches one activity and prints every text it shows, from both the Compose semantics tree and
 * plain TextViews. It reports the first service and activity the screen started and saves a PNG of
 * its window. If the started activity belongs to the app, it repeats with that intent. In the
 * granted branch, usage stats, overlays, battery optimization and the first-launch flag are set
 * before the first launch.
 */
package com.dorlerio

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import java.io.File

/**
 * Starts the app under Robolectric as Android would, for the README's start command (not a test;
 * surefire leaves it out of the test run). System properties: granted=true grants the
 * permissions of the chain and ends the first launch, so that the home screen shows;
 * activity=<class name> starts that activity instead of MainActivity; png=<file> for the screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * This is an empty compose rule, because the activities are launched through ActivityScenario
     * rather than by the rule. It is used only to read their semantics trees.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET) // a normal permission: Android grants it
        if (System.getProperty("granted") == "true") {
            val now = System.currentTimeMillis()
            // Adds one daily usage record for this app's own package covering the last minute, so
            // code that queries usage stats finds data.
            shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.packageName)
                    .setFirstTimeStamp(now - 60_000).setLastTimeStamp(now).build())
            ShadowSettings.setCanDrawOverlays(true)
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            // commit() writes synchronously, so the flag is stored before the first activity reads
            // it.
            app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putBoolean("isFirstLaunch", false).commit()
        }
        // The activity property takes a fully qualified class name. Class.forName throws if that
        // class is not found.
        var next: Intent? = Intent(app, Class.forName(System.getProperty("activity") ?: MainActivity::class.java.name))
        // Follows the activities that each screen starts, as Android would show them, a few at most.
        for (hop in 0 until 3) next = next?.let { show(it) }
    }

    private fun show(intent: Intent): Intent? {
        val app = RuntimeEnvironment.getApplication()
        val scenario = ActivityScenario.launch<Activity>(intent)
        // Runs the work posted to the main looper before anything is read from the screen.
        ShadowLooper.idleMainLooper()
        println("== started ${intent.component?.className}")
        println("== texts on the screen:")
        // runCatching swallows any failure of the semantics query, for example a screen without
        // Compose content, so the View walk below still runs.
        runCatching {
            compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [field] ${it.text}") }
            }
        }
        var next: Intent? = null
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            fun texts(v: View) {
                if (v is TextView && v.isShown && v.text.isNotEmpty()) println("  ${v.text}")
                if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
            }
            texts(root)
            val shadowApp = shadowOf(app)
            // nextStartedService and nextStartedActivity each take only the first queued intent.
            // Intents without the app's package, such as the launcher's, are printed but not
            // followed.
            shadowApp.nextStartedService?.let { println("== starts service ${it.component?.className}") }
            shadowApp.nextStartedActivity?.let {
                println("== starts activity ${it.component?.className ?: it.action}")
                if (it.component?.packageName == app.packageName) next = it
            }
            // If the window has not been laid out yet, the 1080×1920 fallback gives the bitmap a
            // usable size.
            val width = root.width.takeIf { it > 0 } ?: 1080
            val height = root.height.takeIf { it > 0 } ?: 1920
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Every hop writes to the same path, so the file ends up holding the last screen
            // shown.
            val png = File(System.getProperty("png") ?: "target/screen.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot $png")
        }
        scenario.close()
        return next
    }
}
