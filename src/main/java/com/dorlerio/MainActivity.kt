/*
 * Hosts the app's home screen and the checks that decide whether it is shown. onCreate loads saved
 * preferences and date-based flags into Compose state. setContent then walks a fixed chain of
 * permission checks, opens the first missing permission's screen, and composes HomeScreen only
 * when none is missing. HomeScreen reads the activity's state fields and writes the user's choices
 * back to preferences, and onResume refreshes the same fields each time the activity returns to
 * the foreground. Review prompting depends on dates and flags kept in app_preferences across
 * launches, and startServiceIfNecessary picks background services from two saved booleans.
 */
package com.dorlerio

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.ContentAlpha
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.play.core.review.ReviewManagerFactory
import com.dorlerio.hardmode.HardModeService
import com.dorlerio.hardmodewithscrollkiller.HardModeServiceC
import com.dorlerio.permissions.AutostartPermission
import com.dorlerio.permissions.NotificationsPermission
import com.dorlerio.permissions.OptimizationPermission
import com.dorlerio.permissions.OverlayPermission
import com.dorlerio.permissions.UsageStatsPermission
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK
import com.dorlerio.scrollkillerfeature.OverlayService
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * All preference keys used here, except the user's text, live in the app_preferences file. That
 * file is opened in onCreate, so every member that touches sharedPreferences must run after
 * onCreate has assigned it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Holds the user's free-form text. It is loaded from user_preferences in onCreate and again in
     * every onResume, and HomeScreen writes it back on each keystroke.
     */
    private var textState = mutableStateOf("")
    /**
     * Mirrors the hardModeServiceEnabled preference. Only onResume assigns it, so it reads false
     * until the first resume. HomeScreen greys the main button label while it is true.
     */
    private val isHardModeEnabledState = mutableStateOf(false)
    /**
     * Its buttonText is set to "blocked" when AppWatcherService or AppWatcherServiceSK is running
     * and to the start label otherwise, using the same rule in onCreate and onResume.
     */
    private val stateHolder = StateHolder()
    // Declare SharedPreferences
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Assigned in onCreate before setContent, because HomeScreen reads statsState.value. Reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var statsState: MutableState<Int>
    /**
     * Only seeds statsState in onCreate. Later counts reach the screen through onResume.
     */
    private var initialStats: Int = 0
    /**
     * Recomputed from firstLaunchDate1 in onCreate and onResume. HomeScreen shows the share box
     * only while this is true.
     */
    private var aWeekHasPassed = mutableStateOf(false)
    /**
     * Also recomputed in onCreate and onResume. HomeScreen shows the stats sentence and everything
     * below it only while this is true.
     */
    private var fourDaysHasPassed = mutableStateOf(false)
    /**
     * HomeScreen shows ShowLeaveReviewDialog while this is true. Its dismiss sets it false, and
     * onResume recomputes it through shouldShowReviewDialog.
     */
    private var showReview = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before every other SubscriptionManager call in this method (sync2, sync and
        // checkSubscriptionStatus).
        SubscriptionManager.configureRevCat(this)

        // This file holds the flags and dates. The text typed on the home screen is kept in the
        // separate user_preferences file.
        sharedPreferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

        // sync2 runs only while wasSyncProUpdate is unset or false, and this class never sets that
        // key. The coroutine runs on the main dispatcher in a new scope that is not bound to the
        // activity's lifecycle.
        if(!sharedPreferences.getBoolean("wasSyncProUpdate", false))
        CoroutineScope(Dispatchers.Main).launch {
            SubscriptionManager.sync2(this@MainActivity)
        }
        // Must run before the date checks below so that they find a stored date. On the very first
        // launch the stored date is today, so the four-day, week and review checks all come out
        // false.
        saveTheFirstLaunchDate()

        // Read once. The composition below uses this captured value, so clearing the preference
        // inside the LaunchedEffect does not change which branch this activity instance composes.
        val isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunch", true)
        val areDefaultBlocksSet = sharedPreferences.getBoolean("areDefaultBlocksSet", false)
        textState.value = getTextFromPreferences(this) ?: ""
        aWeekHasPassed.value = hasAWeekPassedSinceFirstLaunch(sharedPreferences)
        fourDaysHasPassed.value = fourDaysPassedSinceFirstLaunch(sharedPreferences)
        showReview.value = shouldShowReviewDialog()

        // Matches either the manufacturer or the brand, ignoring case. The result decides between
        // the battery optimization screen and the autostart screen in the permission chain.
        val isXiaomiDevice = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
                Build.BRAND.equals("Xiaomi", ignoreCase = true)

        // Uses the same label rule as onResume, so the label is already set when the first frame
        // is composed.
        if (isServiceRunning(this, AppWatcherService::class.java) || isServiceRunning(this, AppWatcherServiceSK::class.java)) {
            stateHolder.buttonText.value = "blocked"
        }
        else{
            stateHolder.buttonText.value = "block social media now"
        }

        // The count is passed to HomeScreen as a string and shown only after four days.
        initialStats = StatsHandler.getStatsForDisplay(this)
        statsState = mutableStateOf(initialStats)
        setCustomOnBackPressed()
        if(isFirstLaunch) {
            SubscriptionManager.sync(this)
        }
        // Both callbacks are empty, so this call's outcome is not used here.
        SubscriptionManager.checkSubscriptionStatus(this, {}, {})

        // Default blocks are set once per install. The flag is saved only after
        // setDefaultAppBlocks returns, so if that call throws, the flag stays unset and the setup
        // runs again on the next launch.
        if(!areDefaultBlocksSet){
            val baseSetup = BaseSetup()
            baseSetup.setDefaultAppBlocks(this)

            val editor = sharedPreferences.edit()
            editor.putBoolean("areDefaultBlocksSet", true)
            editor.apply()
        }


        // Checks run in this order: usage stats, overlay, battery optimization (skipped on
        // matching devices), then autostart (checked only on matching devices). Only the first
        // missing permission's screen is started, and the home content is composed only when every
        // check passes.
        setContent {
            // Redirect to any missing permission screen first
            if (!hasUsageStatsPermission()) {
                startActivity(
                    Intent(
                        this,
                        UsageStatsPermission::class.java
                    )
                )
            } else if (!hasOverlayPermission()) {
                startActivity(
                    Intent(
                        this,
                        OverlayPermission::class.java
                    )
                )
            } else if (!isBatteryOptimizationDisabled(this) && !isXiaomiDevice) {
                startActivity(
                    Intent(
                        this,
                        OptimizationPermission::class.java
                    )
                )
            } else if (isXiaomiDevice && !isAutostartPermissionGranted(this)) {
                startActivity(
                    Intent(
                        this,
                        AutostartPermission::class.java
                    )
                )
            } else {
                // On Android 13 and later, a first launch clears isFirstLaunch and sets
                // showIntroForNewerAndroid before opening the notification permission screen, once
                // for this activity: recomposing the home screen does not repeat it.
                // onResume then opens IntroductionScreen for as long as that flag stays set. The
                // home screen is still composed underneath.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && isFirstLaunch) {
                    LaunchedEffect(Unit) {
                        sharedPreferences.edit().apply {
                            putBoolean("isFirstLaunch", false)
                            putBoolean("showIntroForNewerAndroid", true)
                            apply()
                        }
                    startActivity(
                        Intent(
                            this@MainActivity,
                            NotificationsPermission::class.java
                        )
                    )
                    }
                        // On a first launch on Android 13 or later, HomeScreen and
                        // startServiceIfNecessary are composed in the same pass that starts the
                        // notification permission screen.
                        HomeScreen(
                            textState = textState,
                            isHardModeEnabled = isHardModeEnabledState.value,
                            stateHolder = stateHolder,
                            statsState.value.toString(),
                            beenFourDays = fourDaysHasPassed,
                            beenWeek = aWeekHasPassed,
                            showReview = showReview,
                            onStartClicked = { startService(Intent(this, AppWatcherService::class.java)) }
                        )
                        startServiceIfNecessary()
                    }
                else if (isFirstLaunch) {
                    // Before Android 13, a first launch opens IntroductionScreen instead of
                    // composing HomeScreen. This method does not clear isFirstLaunch on this path.
                    startActivity(
                        Intent(
                            this,
                            IntroductionScreen::class.java
                        )
                    )
                } else {
                    // Main content if permissions are granted and it's not the first launch
                    HomeScreen(
                        textState = textState,
                        isHardModeEnabled = isHardModeEnabledState.value,
                        stateHolder = stateHolder, statsState.value.toString(),
                        beenFourDays = fourDaysHasPassed,
                        beenWeek = aWeekHasPassed,
                        showReview = showReview,
                        onStartClicked = { startService(Intent(this, AppWatcherService::class.java)) }
                    )
                    // Called from composition, so it runs again whenever this branch recomposes.
                    // Starting an already running service delivers another start command to it
                    // rather than creating a second instance.
                    startServiceIfNecessary()
                }
            }
        }
    }
    /**
     * A false result sends the user to OptimizationPermission, unless the device matched the
     * manufacturer check in onCreate.
     */
    private fun isBatteryOptimizationDisabled(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packageName = context.packageName

        // Returns true if battery optimization is disabled for the app
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Returns false until the user grants the overlay permission in system settings, which sends
     * the chain to OptimizationPermission's predecessor screen, OverlayPermission.
     */
    private fun hasOverlayPermission(): Boolean {
        return Settings.canDrawOverlays(this)
    }
    /**
     * Usage access is inferred rather than asked for directly: the method queries daily stats and
     * treats any non-empty list as granted. For example, at currentTime 1,000,000 ms it queries
     * from 990,000 to 1,000,000. Without usage access the platform returns an empty list, so the
     * result is false.
     */
    private fun hasUsageStatsPermission(): Boolean {
        val usageStatsManager =
            getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val currentTime = System.currentTimeMillis()
        val queryTime = 10 * 1000 // Query the last 10 seconds
        val stats =
            usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - queryTime, currentTime)

        // The null check guards the platform's nullable return before isNotEmpty is called.
        return stats != null && stats.isNotEmpty()
    }

    /**
     * Passed as the op argument of the reflective checkOpNoThrow call below.
     */
    val OP_AUTO_START = 10008
    private fun isAutostartPermissionGranted(context: Context): Boolean {
        return try {
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // getMethod needs this exact public signature (int, int, String). If none exists, it
            // throws NoSuchMethodException and control lands in the catch.
            val method = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java
            )
            val result = method.invoke(appOpsManager, OP_AUTO_START, android.os.Process.myUid(), context.packageName) as Int
            // Any mode other than MODE_ALLOWED counts as not granted and sends matching devices to
            // AutostartPermission.
            result == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            // If the check can't be performed, treat the permission as granted
            true
        }
    }

    /**
     * Builds an underlined "settings", a separately styled space and a right arrow as one
     * annotated string. The whole text is a single click target that opens NewSettingsActivity
     * through the given context.
     */
    @Composable
    fun CustomStyledText(mainFont: FontFamily, context: Context) {
        val annotatedString = buildAnnotatedString {
            withStyle(style = SpanStyle(textDecoration = TextDecoration.Underline)) {
                append("settings")
            }
            // The space gets its own span, so its size is set apart from the 20.sp that Text
            // applies to the rest.
            withStyle(style = SpanStyle(fontSize = (-3).sp)) {
                append(" ")
            }
            append("\u2192")
        }

        Text(
            text = annotatedString,
            color = Color.White,
            fontSize = 20.sp,
            fontFamily = mainFont,
            modifier = Modifier
                .clickable {
                    // Start the settings activity
                    val settingsIntent = Intent(context, NewSettingsActivity::class.java)
                    // HomeScreen passes LocalContext.current, which inside this activity's
                    // setContent is the activity itself, so the intent needs no new-task flag.
                    context.startActivity(settingsIntent)
                }
        )
    }

    /**
     * Used only to pick the share text. Any code other than "sk" or "cs" gets the English text.
     */
    private fun getSystemLanguage(): String {
        val locale = Locale.getDefault()
        return locale.language // Language code such as "en", "sk" or "cs"
    }

    /**
     * Writes the date only when the key is absent, so the first launch date survives later
     * launches. It is stored as ISO yyyy-MM-dd, and every date check parses it back with the same
     * formatter.
     */
    private fun saveTheFirstLaunchDate() {
        if (!sharedPreferences.contains("firstLaunchDate1")) {
            sharedPreferences.edit().apply {
                putString("firstLaunchDate1", LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE))
                apply()
            }
        }
    }

    /**
     * Composes the home layout: the settings link, the persistent text field, the info icon and
     * overlay switch row, the main block button, and the date-gated stats and share section. The
     * dialogs are driven by local flags and by showReview. State it receives as parameters is
     * owned by the activity and refreshed in onResume.
     */
    @Composable
    fun HomeScreen(textState: MutableState<String>, isHardModeEnabled: Boolean, stateHolder: StateHolder, stats : String, beenFourDays : MutableState<Boolean>, beenWeek : MutableState<Boolean>, showReview: MutableState<Boolean>, onStartClicked: () -> Unit,) {
        // Both font families are rebuilt on every recomposition of HomeScreen.
        val customFont  = FontFamily(Font(R.font.neuemachina_regular))
        val context = LocalContext.current
        val focusManager = LocalFocusManager.current


        val showExplanatoryDialog = remember { mutableStateOf(false) }
        val showExplanatoryDialogForManualBlock = remember { mutableStateOf(false) }
        // Starts true and is cleared through InfoMessageDisplay's onDispose, so the message does
        // not come back while this HomeScreen stays composed. Because the value is remembered, it
        // resets to true if HomeScreen leaves composition and returns.
        val showInfoMessage = remember { mutableStateOf(true) }

        // Reflects the isHardModeEnabled value captured at the last onResume, not the live
        // preference.
        val textColor = if (isHardModeEnabled) Color.Gray else Color.White

        val cantUseHardModeRightNow = remember { mutableStateOf(false) }

        // The dialog is shown while the flag is true. The flag is set from HardModeStartAction
        // and cleared on dismiss.
        if (cantUseHardModeRightNow.value) {
            ShowCantUseThisFeatureDialog(onDismiss = { cantUseHardModeRightNow.value = false })
        }

        // Main layout container for the home screen
        val headerFont = FontFamily(
            Font(R.font.neuemachina_bold))
        // pointerInput is keyed on Unit, so the tap detector is installed once and not restarted
        // on recomposition.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    detectTapGestures(
                        onTap = {
                            // Clear focus and hide keyboard here
                            focusManager.clearFocus()
                        }
                    )
                }
            , contentAlignment = Alignment.Center
        ) {
            // Content column
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(6.dp))
                CustomStyledText(customFont, context)

                // fillMaxHeight takes a fraction of the height available to the column, not a
                // fixed size.
                Spacer(modifier = Modifier.fillMaxHeight(0.02f))
                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.TopStart
                ){


                    // Every change is stored at once through saveTextToPreferences, so the text
                    // survives the process being killed. onResume reloads it from the same file.
                    OutlinedTextField(
                        value = textState.value,
                        onValueChange = { newText ->
                            textState.value = newText
                            saveTextToPreferences(context, newText)
                        },
                        modifier = Modifier
                            .fillMaxWidth(0.83f)
                            .height(330.dp)
                            .padding(16.dp)
                            .graphicsLayer(alpha = 1f),
                        textStyle = TextStyle(color = Color.White, fontSize = 17.sp, fontFamily = customFont, lineHeight = 17.sp),
                        placeholder = { Text("", fontFamily = customFont) },
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            backgroundColor = Color.Black, // Background color
                            cursorColor = Color.White,
                            focusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                            unfocusedBorderColor = Color.White.copy(alpha = ContentAlpha.high)
                        ),
                        shape = RectangleShape // Sets the text field to have sharp, square corners
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))


                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The click handler is built by ShowDialogAndClearFocusAction from the focus
                    // manager and the showExplanatoryDialog flag.
                    Image(
                        painter = painterResource(id = R.drawable.info_icon_final),
                        contentDescription = null,
                        modifier = Modifier
                            .size(17.dp)
                            .clickable(onClick = ShowDialogAndClearFocusAction(
                                    focusManager,
                                    showExplanatoryDialog
                                )
                            ),
                        colorFilter = ColorFilter.tint(Color.Gray)
                    )
                    Spacer(modifier = Modifier.width(6.dp))

                    Text(
                        "DorleRio", fontFamily = headerFont, modifier = Modifier,
                        fontSize = 18.sp, color = Color.White
                    )

                    Spacer(modifier = Modifier.width(6.dp))

                    // Read from preferences on each recomposition rather than taken from the
                    // isHardModeEnabled parameter. Both come from hardModeServiceEnabled, but this
                    // read is current while the parameter dates from the last onResume.
                    val isHardModeServiceEnabled = sharedPreferences.getBoolean("hardModeServiceEnabled", false)
                    val isOverlayServiceEnabled = sharedPreferences.getBoolean("overlayServiceEnabled", true)
                    // Seeded from overlayServiceEnabled (default true) only on first composition.
                    // After that it changes only in onCheckedChange, which saves the same value,
                    // so the switch and the preference stay in step.
                    var switchState by remember { mutableStateOf(isOverlayServiceEnabled) }

                    Switch(
                        checked = switchState,
                        onCheckedChange = { isChecked ->
                            if(isServiceRunning(context, AppWatcherServiceSK::class.java)){
                                Toast.makeText(context, "Can't turn off when the block is on.", Toast.LENGTH_SHORT).show()

                            }else{
                                switchState = isChecked
                                // Saved before any service is started or stopped, so a later
                                // startServiceIfNecessary picks the same services as this toggle.
                                saveServiceState(isChecked)
                                // Turning the switch on in hard mode swaps HardModeService for
                                // HardModeServiceC. Turning it off swaps back. Each swap stops the
                                // old service before starting the new one and passes
                                // "unlocked_app" = "com.dorlerio" with "unlock_state" = true.
                                // Outside hard mode, only OverlayService is started or stopped,
                                // along with AppWatcherServiceSK when turning off.
                                if(isChecked){
                                    // Start or stop your service based on the toggle state
                                    if (!isHardModeServiceEnabled) {
                                        startService(Intent(this@MainActivity, OverlayService::class.java))
                                    } else {
                                        stopService(Intent(this@MainActivity, HardModeService::class.java))
                                        val intent = Intent(this@MainActivity, HardModeServiceC::class.java).apply {
                                            putExtra("unlocked_app", "com.dorlerio")
                                            putExtra("unlock_state", true)
                                        }
                                        startService(intent)
                                    }
                                }
                                else{
                                    if(isHardModeServiceEnabled){
                                        stopService(Intent(this@MainActivity, HardModeServiceC::class.java))
                                        val intent = Intent(this@MainActivity, HardModeService::class.java).apply {
                                            putExtra("unlocked_app", "com.dorlerio")
                                            putExtra("unlock_state", true)
                                        }
                                        startService(intent)
                                    }
                                    else{
                                        stopService(Intent(this@MainActivity, OverlayService::class.java))
                                        stopService(Intent(this@MainActivity, AppWatcherServiceSK::class.java))
                                    }
                                }    
                            }
                            focusManager.clearFocus()

                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            uncheckedThumbColor = Color.Gray,
                            checkedTrackColor = Color.White,
                            uncheckedTrackColor = Color.White
                        )

                    )
                }

                Spacer(modifier = Modifier.fillMaxHeight(0.08f))

                // HardModeStartAction receives the activity, context, start callback, stateHolder,
                // focus manager and cantUseHardModeRightNow flag, and returns the click handler.
                // It is rebuilt on each recomposition with the current isHardModeEnabled.
                Button(
                    onClick = HardModeStartAction(isHardModeEnabled, this@MainActivity, context, onStartClicked, stateHolder, focusManager, cantUseHardModeRightNow),
                    modifier = Modifier
                        .fillMaxWidth(0.75f)
                        .border(1.dp, Color.White) // Border with white color
                        .padding(1.dp) // Optional: Add some padding between the border and the button
                        .height(64.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.Black), // Button background color and content color
                    content = {
                        Text(
                            text = stateHolder.buttonText.value,
                            color = textColor,
                            fontSize = 17.sp,
                            fontFamily = customFont,
                            textAlign = TextAlign.Center
                        )
                    }
                )
                // The stats sentence needs four days since first launch, and the nested share box
                // also needs a week. For example, with first launch on day 0, the sentence appears
                // from day 5 and the share box from day 8.
                if(beenFourDays.value) {

                    Spacer(modifier = Modifier.height(25.dp))

                    Column(modifier = Modifier.width(300.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally){
                        Text(
                            text = "You've decided to do something\nmeaningful instead of social media $stats times.",
                        fontSize = 11.sp,
                        fontFamily = customFont,
                        modifier = Modifier,
                        color = Color.White,
                        textAlign = TextAlign.Center)

                        if(beenWeek.value){

                            Spacer(modifier = Modifier.height(10.dp))

                            Box(
                                modifier = Modifier
                                    .clickable {
                                        val language = getSystemLanguage()

                                        // Every variant ends with the same link. Only the
                                        // introductory sentence is translated.
                                        val shareText = when (language) {
                                            "sk" -> "Aplikácia, ktorá ti umožňuje mať pod kontrolou, či svoj čas venuješ svojím cieľom alebo sociálnym sieťam:\n" +
                                                    "https://app-share.example/share" // Slovak

                                            "cs" -> "Aplikace, která ti umožňuje mít pod kontrolou, zda svůj čas věnuješ svým cílům nebo sociálním sítím:\n" +
                                                    "https://app-share.example/share" // Czech

                                            else -> "App that helps you focus on your goals instead of social media:\n" +
                                                    "https://app-share.example/share" // English
                                        }
                                        // Intent to share text
                                        val shareIntent = Intent().apply {
                                            action = Intent.ACTION_SEND
                                            putExtra(Intent.EXTRA_TEXT, shareText)
                                            type = "text/plain"
                                        }
                                        // A null title leaves the chooser's heading to the system.
                                        // The chooser is started from the activity context.
                                        val chooser = Intent.createChooser(shareIntent, null)
                                        context.startActivity(chooser)
                                    }
                                    .border(BorderStroke(0.5.dp, Color.White), RoundedCornerShape(50.dp))
                                    .width(250.dp)
                                    .padding(vertical = 4.dp),  // Inner padding around text
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "Share Link To DorleRio",
                                    fontSize = 11.sp,
                                    fontFamily = customFont,
                                    modifier = Modifier,
                                    color = Color.White,
                                    textAlign = TextAlign.Center)
                            }

                            Spacer(modifier = Modifier.height(7.dp))

                            Text(
                                text = "Help someone you care about to take control too.",
                                fontSize = 11.sp,
                                fontFamily = customFont,
                                modifier = Modifier,
                                color = Color.White,
                                textAlign = TextAlign.Center)

                        }


                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }

            }

            // Both conditions must hold: the local flag, and InfoMessage.shouldDisplayInfoMessage,
            // which is asked again on every recomposition.
            if (showInfoMessage.value && InfoMessage.shouldDisplayInfoMessage(context)) {
                InfoMessageDisplay(context = context, onDispose = {
                    showInfoMessage.value = false
                })
            }
        }

        // Each dialog is composed only while its flag is true, and each onDismiss sets its own
        // flag false.
        if(showExplanatoryDialog.value) { ShowExplanatoryDialog(onDismiss = { showExplanatoryDialog.value = false }) }
        if(showExplanatoryDialogForManualBlock.value) { ShowExplanatoryDialogForManualBlock(onDismiss = { showExplanatoryDialogForManualBlock.value = false }) }
        if (showReview.value) {
            // Dismissing only hides the dialog for now. Whether it returns is decided by
            // shouldShowReviewDialog on the next onResume.
            ShowLeaveReviewDialog(onDismiss = { showReview.value = false })
        }
    }

    /**
     * Once shouldTry is false, shouldShowReviewDialog returns false on every later call, and this
     * class never sets it back to true.
     */
    internal fun setShouldTryToReviewFalse() {
        sharedPreferences.edit().apply {
        putBoolean("shouldTry", false)
        apply()
        }
    }

    /**
     * Defaults to true, so a fresh install is eligible for a review prompt.
     */
    private fun getShouldTryToReview(): Boolean {
        return sharedPreferences.getBoolean("shouldTry", true)
    }

    /**
     * Stays true until ShowLeaveReviewDialog is first composed. It decides which date rule
     * shouldShowReviewDialog applies.
     */
    private fun getIsFirstTryForReview(): Boolean {
        return sharedPreferences.getBoolean("isFirstTryForReview", true)
    }

    private fun setIsFirstTryForReviewFalse() {
        sharedPreferences.edit().apply {
            putBoolean("isFirstTryForReview", false)
            apply()
        }
    }

    /**
     * Called only on the first try, so the stored date marks the first time the review dialog was
     * composed.
     */
    private fun saveFirstReviewDate() {
        sharedPreferences.edit().apply {
        putString("firstReviewDate", LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE))
        apply()
        }
    }

    /**
     * Returns null when no date is stored. A stored string that is not in ISO form would make
     * parse throw DateTimeParseException.
     */
    private fun getFirstReviewDate(): LocalDate? {
        val dateString = sharedPreferences.getString("firstReviewDate", null)
        return dateString?.let { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }
    }
    /**
     * The comparison is strict: with the first review on day 0, this is false on day 30 and true
     * from day 31. With no stored date it is false.
     */
    private fun monthPassedSinceFirstReview(): Boolean {
        val firstReviewDate = getFirstReviewDate() ?: return false
        return LocalDate.now().isAfter(firstReviewDate.plusDays(30))
    }

    /**
     * Same strict rule with 14 days: with first launch on day 0, this is true from day 15. A
     * missing date gives false.
     */
    private fun twoWeeksPassedSinceFirstLaunch(): Boolean {
        val firstLaunchDateString = sharedPreferences.getString("firstLaunchDate1", null)
        val firstLaunchDate = firstLaunchDateString?.let { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }
        return firstLaunchDate?.let {
            LocalDate.now().isAfter(it.plusDays(14))
        } ?: false
    }

    /**
     * All of these must hold: shouldTry, an online network, then either two weeks since first
     * launch (first try) or 30 days since the first review. For example, with first launch on day
     * 0, the dialog can show on day 15, which stores the first review date. It can show again from
     * day 46, and that showing clears shouldTry.
     */
    private fun shouldShowReviewDialog(): Boolean {
        return if(getShouldTryToReview() && isOnline(this)){
            if(getIsFirstTryForReview()){
                twoWeeksPassedSinceFirstLaunch()
            }
            else{
                monthPassedSinceFirstReview()
            }
        }
        else{
            false
        }
    }

    /**
     * Counts whole days with until, so it is true from day 14 itself, one day earlier than
     * twoWeeksPassedSinceFirstLaunch, and only while review_dialog_shown is unset. A missing date
     * counts as 0 days, so the result is false.
     */
    private fun shouldShowReviewDialogOrig(sharedPreferences: SharedPreferences): Boolean {
        val firstLaunchDateString = sharedPreferences.getString("firstLaunchDate1", null)
        val reviewDialogShown = sharedPreferences.getBoolean("review_dialog_shown", false)
        val firstLaunchDate = firstLaunchDateString?.let { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }

        // Calculate days since first launch
        val daysSinceFirstLaunch = firstLaunchDate?.until(LocalDate.now(), ChronoUnit.DAYS) ?: 0L

        // Determine if the review dialog should be shown
        return daysSinceFirstLaunch >= 14 && !reviewDialogShown || false
    }

    /**
     * review_dialog_shown is read only by shouldShowReviewDialogOrig.
     */
    private fun markReviewDialogShown(sharedPreferences: SharedPreferences) {
        sharedPreferences.edit().putBoolean("review_dialog_shown", true).apply()
    }




    /**
     * Strict comparison: with first launch on day 0, this is false on day 7 and true from day 8.
     */
    private fun hasAWeekPassedSinceFirstLaunch(sharedPreferences: SharedPreferences): Boolean {
        val firstLaunchDateString = sharedPreferences.getString("firstLaunchDate1", null)
        val firstLaunchDate = firstLaunchDateString?.let { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }

        return if (firstLaunchDate != null) {
            // Calculate one week after the first launch date
            val oneWeekAfterFirstLaunch = firstLaunchDate.plusDays(7)
            // Check if today is after one week after the first launch date
            LocalDate.now().isAfter(oneWeekAfterFirstLaunch)
        } else {
            // If the first launch date hasn't been set, we can't have a week passed
            false
        }
    }

    /**
     * This is strict: with first launch on day 0, it is true from day 5.
     */
    private fun fourDaysPassedSinceFirstLaunch(sharedPreferences: SharedPreferences): Boolean {
        val firstLaunchDateString = sharedPreferences.getString("firstLaunchDate1", null)
        val firstLaunchDate = firstLaunchDateString?.let { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }

        return if (firstLaunchDate != null) {
            // Calculate four days after the first launch date
            val fourDaysAfterFirstLaunch = firstLaunchDate.plusDays(4)
            // Check if today is after four days after the first launch date
            LocalDate.now().isAfter(fourDaysAfterFirstLaunch)
        } else {
            // If the first launch date hasn't been set, four days can't have passed
            false
        }
    }



    @Composable
    fun ShowExplanatoryDialog(onDismiss: () -> Unit) {
        // The dialog offers a single Skip button. A tap outside the dialog or the back key also
        // calls onDismiss.
        val customFont = FontFamily(Font(R.font.neuemachina_regular))

        AlertDialog(
            onDismissRequest = onDismiss,
            text = {
                Text(text = "Want to do something else instead when blocked?\nGo to settings and do something different when you open social media Apps.", fontSize = 15.sp, fontFamily = customFont, color = Color.White, textAlign = TextAlign.Center)

            },
            confirmButton = {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 11.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.Black)
                ) {
                    Text(text = "Skip", fontSize = 15.sp, fontFamily = customFont, color = Color.White)
                }
            }
        )
    }

    /**
     * Returns true only when the active network reports a Wi-Fi, cellular or Ethernet transport.
     * With no active network or no capabilities it returns false, so no review is offered.
     */
    private fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Asks the in-app review library for a ReviewInfo, then launches the flow with this activity.
     * A failed request is ignored silently.
     */
    internal fun launchInAppReview() {
        val reviewManager = ReviewManagerFactory.create(this)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                // Whether the review card actually appears is decided by the review service, so a
                // completed flow does not mean the user saw it.
                val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener {
                    // The flow has finished. The API does not inform the
                    // user if the review was submitted or not.
                }
            }
        }
    }

    /**
     * The preference writes below happen during composition, so they repeat on every recomposition
     * of this dialog. The first-try branch is guarded by its own flag, so the first review date is
     * recorded only once.
     */
    @Composable
    fun ShowLeaveReviewDialog(onDismiss: () -> Unit,) {
        val customFont = FontFamily(Font(R.font.neuemachina_regular))
        val headerFont = FontFamily(Font(R.font.neuemachina_bold))

        if(getIsFirstTryForReview()){
            setIsFirstTryForReviewFalse()
            saveFirstReviewDate()
        }
        // On a later showing more than 30 days after the first, shouldTry is cleared immediately,
        // so that showing is the last one.
        if(monthPassedSinceFirstReview()){
            setShouldTryToReviewFalse()
        }

        // Leave Review clears shouldTry and starts the review flow but does not call onDismiss.
        // showReview stays true until the dialog is dismissed or the next onResume recomputes it.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    onClick = {
                        setShouldTryToReviewFalse()
                        launchInAppReview()
                    },
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 11.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.Black)
                ) {
                              Text(text = "Leave Review", fontSize = 16.sp, fontFamily = customFont, color = Color.White)
                }
            },
            dismissButton = {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 11.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.Black)
                ) {
                    Text(text = "Not Now", fontSize = 16.sp, fontFamily = customFont, color = Color.White)
                }
            },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                    "Your Review Means The World To Me !",
                    textAlign = TextAlign.Center,
                        fontFamily = headerFont,
                        fontSize = 17.sp,
                        color = Color.White
                )
                    Text(text = "Help DorleRio grow !", fontSize = 18.sp, textAlign = TextAlign.Center, color = Color.White, fontFamily = customFont, modifier = Modifier)
                }
            }
        )

        // Runs on each composition of the dialog, setting review_dialog_shown to true.
        markReviewDialogShown(sharedPreferences)
    }

    @Composable
    fun ShowExplanatoryDialogForManualBlock(onDismiss: () -> Unit) {
        val customFont = FontFamily(Font(R.font.neuemachina_regular))

        // This dialog has a single Got it button, which calls onDismiss like the outside tap and
        // back key.
        AlertDialog(
            onDismissRequest = onDismiss,
            text = {
                Text(text = "After you start a manual block:\n\n If you turned Hard Mode off:\n1. Social media blocks in blocklist start after kill the app.\n2. Blocks in your watchlist start after going to Home Screen.\n3. Blocks in your blocklist start also after closing the notification.\n\n    If you turned Hard Mode on:\n - Everything will work the same way, but the blocking will be on a much lower level as the Accessibility Service will be off.\n In this case chances to scroll and see the content are higher.\n\n If you stayed logged in in watched accounts - better logout after starting a block.", fontSize = 15.sp, fontFamily = customFont, color = Color.White, textAlign = TextAlign.Center)

            },
            confirmButton = {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 11.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.Black)
                ) {
                    Text(text = "Got it", fontSize = 15.sp, fontFamily = customFont, color = Color.White)
                }
            }
        )
    }

    @Composable
    fun ShowCantUseThisFeatureDialog(onDismiss: () -> Unit) {
        // HomeScreen composes this dialog while cantUseHardModeRightNow is true, and onDismiss
        // clears that flag.
        val customFont = FontFamily(Font(R.font.neuemachina_regular))

        AlertDialog(
            onDismissRequest = onDismiss,
            text = { Text("Can't turn off DorleRio when the block is on.", fontFamily = customFont, fontSize = 15.sp, color = Color.White, textAlign = TextAlign.Center)

            },
            confirmButton = {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 11.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.Black)
                ) {
                    Text("Got it", fontFamily = customFont, fontSize = 15.sp, color = Color.White)
                }
            }
        )
    }


    /**
     * overlayServiceEnabled seeds the switch in HomeScreen and is read by startServiceIfNecessary.
     */
    private fun saveServiceState(isEnabled: Boolean) {
        sharedPreferences.edit().apply {
            putBoolean("overlayServiceEnabled", isEnabled)
            apply()
        }
    }

    // Save text to SharedPreferences
    internal fun saveTextToPreferences(context: Context, text: String) {
        // Uses user_preferences rather than the activity's app_preferences file, so this works
        // with any Context, even before onCreate has assigned sharedPreferences.
        val sharedPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        sharedPreferences.edit().apply {
            putString("user_text", text)
            apply()
        }
    }

    // Retrieve text from SharedPreferences
    private fun getTextFromPreferences(context: Context): String? {
        val sharedPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        // With a non-null default, an absent key yields "". The callers' ?: "" covers the
        // platform's nullable return type.
        return sharedPreferences.getString("user_text", "")
    }

    private fun setCustomOnBackPressed() {
        // Enabled from creation. addCallback below ties it to this activity's lifecycle, so it is
        // removed when the activity is destroyed.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Go to the launcher home screen instead of navigating back
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                // NEW_TASK is set because home is launched outside this task. finish() then
                // destroys the activity, so the next launch runs onCreate again, including the
                // permission chain.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Refreshes every activity-owned field that HomeScreen reads, so changes made in other screens
     * show when the user returns.
     */
    override fun onResume() {
        super.onResume()

        textState.value = getTextFromPreferences(this) ?: ""

        // The only place isHardModeEnabledState is assigned.
        isHardModeEnabledState.value = sharedPreferences.getBoolean("hardModeServiceEnabled", false)

        aWeekHasPassed.value = hasAWeekPassedSinceFirstLaunch(sharedPreferences)
        fourDaysHasPassed.value = fourDaysPassedSinceFirstLaunch(sharedPreferences)

        val showIntro = sharedPreferences.getBoolean("showIntroForNewerAndroid", false)

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && showIntro) {
            startActivity(
                Intent(
                    this,
                    IntroductionScreen::class.java
                )
            )
        }
        // Use the isServiceRunning function to check if the service is active and update the UI accordingly
        if (isServiceRunning(this, AppWatcherService::class.java) || isServiceRunning(this, AppWatcherServiceSK::class.java)) {
            stateHolder.buttonText.value = "blocked"
        }
        else{
            stateHolder.buttonText.value = "block social media now"
        }

        val newStats = StatsHandler.getStatsForDisplay(this) // Fetch the updated stats
        // The equality check skips the write when the count is unchanged, so no recomposition is
        // triggered.
        if (newStats != statsState.value) {
            statsState.value = newStats // Update the stats in the UI
        }

        // Once the dialog's first composition has stored firstReviewDate, this returns false until
        // more than 30 days after that date.
        showReview.value = shouldShowReviewDialog()
    }
    /**
     * Compares the fully qualified class name against each running service entry, and
     * Integer.MAX_VALUE asks for all entries. On recent Android versions getRunningServices lists
     * only the caller's own services.
     */
    internal fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
    /**
     * Decision by the two preferences: overlay on and hard mode on starts only HardModeServiceC.
     * Overlay on alone starts OverlayService, and hard mode on alone starts HardModeService. With
     * both off, none of these three starts.
     */
    private fun startServiceIfNecessary() {
        val isOverlayServiceEnabled = sharedPreferences.getBoolean("overlayServiceEnabled", true)
        val isHardModeServiceEnabled = sharedPreferences.getBoolean("hardModeServiceEnabled", false)

        // overlayServiceEnabled defaults to true and hardModeServiceEnabled to false, so a fresh
        // install takes the OverlayService path.
        val shouldStartHardModeServiceC = isOverlayServiceEnabled && isHardModeServiceEnabled

        // Decide which service to start based on the saved state
        if (shouldStartHardModeServiceC) {
            // Start HardModeServiceC since both are enabled
            startService(Intent(this, HardModeServiceC::class.java))
        }

        if (isOverlayServiceEnabled && !shouldStartHardModeServiceC) {
            // Start OverlayService if it's enabled but not in hard mode
            startService(Intent(this, OverlayService::class.java))
        }

        if (isHardModeServiceEnabled && !shouldStartHardModeServiceC) {
            // Start HardModeService if hard mode is enabled without regular overlay
            startService(Intent(this, HardModeService::class.java))
        }
        // NotificationService is started only outside hard mode, and only when neither watcher
        // service is running.
        if(!isHardModeServiceEnabled) {
            if (!isServiceRunning(this, AppWatcherService::class.java) && !isServiceRunning(this, AppWatcherServiceSK::class.java)) {
                startService(Intent(this, NotificationService::class.java))
            }
        }
    }
}
