/*
 * Builds a settings screen in Jetpack Compose and ties it to SharedPreferences, subscription
 * checks through RevenueCat, and several background services. onCreate loads the pro status, the
 * block-screen type and the notification-blocker flag into Compose state before setContent draws
 * SettingsScreen, and onResume reloads the service flags, repairs the unlock time and reads the
 * pro status again. User actions in SettingsScreen write preferences ("app_preferences" for flags,
 * "user_preferences" for the unlock time), start and stop the watcher, hard-mode, overlay and
 * notification services, request the camera permission and start purchases. An opaque paywall
 * covers the pro section until isLayoutChange becomes true. Modal dialogs are driven by remembered
 * boolean flags, which are checked after the main layout.
 */
package com.dorlerio

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.purchaseWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button as MaterialButton
import androidx.compose.material.ContentAlpha
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text as MaterialText
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults as ButtonDefaults3
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.getOfferingsWith
import com.dorlerio.hardmode.HardModeService
import com.dorlerio.hardmodewithscrollkiller.HardModeServiceC
import com.dorlerio.quotes.QuotesSetupActivity
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK
import com.dorlerio.scrollkillerfeature.OverlayService
import com.dorlerio.stopwatch.StopwatchActivity
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.AlertDialog
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.core.app.NotificationManagerCompat
import kotlin.random.Random
import android.content.ActivityNotFoundException
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.core.content.edit
import androidx.core.net.toUri

/**
 * Plain vars hold values that are read again in onResume, and mutableStateOf fields are observed
 * by SettingsScreen, so assigning them from lifecycle methods recomposes the screen without
 * rebuilding it.
 */
class NewSettingsActivity : ComponentActivity() {

    /**
     * Holds the "app_preferences" file. It is assigned in onCreate before setContent, and
     * SettingsScreen reads it during composition, so moving setContent above that assignment would
     * throw on the uninitialized lateinit.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Read from preferences in each onResume, defaulting to false. Nothing in this class reads it
     * afterwards.
     */
    private var isSKBlockServiceEnabled = false
    /**
     * Read from preferences in each onResume. The hard mode switch uses it to decide whether
     * AppWatcherService must be stopped before a hard-mode service starts.
     */
    private var isManualBlockServiceEnabled = false
    /**
     * Copy of the stored block-screen type taken in onCreate. It is only compared with MIRROR_TYPE
     * to seed mirrorSwitchState, and later switch changes write through BlockScreenType instead of
     * this field.
     */
    private lateinit var blockScreenType : String
    /**
     * Set in onCreate and again in onResume. It gates the mirror and notification info dialogs and
     * seeds isLayoutChange when SettingsScreen first composes.
     */
    private val isProEnabled = mutableStateOf(false)

    /**
     * True only when listener access is granted and the stored blocker flag is true, and it is the
     * value the notification switch shows.
     */
    private val isNotificationBlockEnabled = mutableStateOf(false)
    private var isAfterPurchase = false

    /**
     * onResume consumes this flag: if it is true and listener access is now granted, the blocker
     * is switched on and saved. Either way it is reset to false, so it acts for one resume only.
     */
    val BDN_CHECK = mutableStateOf(false)

    /**
     * Request code passed to requestPermissions for the camera, and matched again in
     * onRequestPermissionsResult.
     */
    private val CAMERA_REQUEST_CODE = 101

    /**
     * True when the stored block-screen type equals MIRROR_TYPE. The mirror switch and the
     * permission result handler both update it through updateMirrorSwitchStateAndPreferences.
     */
    private val mirrorSwitchState: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(bundleOf())

        // The boolean that checkSubscriptionStatus returns is used at once. Both callbacks passed
        // here are empty, so any later result does not reach isProEnabled from here, and onResume
        // refreshes it through isProActive instead.
        isProEnabled.value = SubscriptionManager.checkSubscriptionStatus(
            this,
            { },
            { }
        )


        sharedPreferences = getSharedPreferences("app_preferences", MODE_PRIVATE)
        // Nothing in this class writes "wasSyncProUpdate", so while the flag stays false, sync2 is
        // launched on each creation of the activity.
        val hasShownSplashOnce = sharedPreferences.getBoolean("wasSyncProUpdate", false)

        if (!hasShownSplashOnce) {
            // Uses a new CoroutineScope on the main dispatcher, not one bound to the activity
            // lifecycle, so the launched sync is not cancelled when the activity is destroyed.
            CoroutineScope(Dispatchers.Main).launch {
                SubscriptionManager.sync2(this@NewSettingsActivity)
            }
        }
        // This local shadows the field of the same name. The field receives its stored type
        // string, and the local supplies the MIRROR_TYPE constant for the comparison.
        val blockScreenType = BlockScreenType(this)
        this.blockScreenType = blockScreenType.blockScreenType
        mirrorSwitchState.value = this.blockScreenType == blockScreenType.MIRROR_TYPE


        // Listener access is checked first. Without it, the switch shows off even if
        // "isNotificationBlockerEnabled" is stored as true, for example after the user revoked
        // access in system settings.
        isNotificationBlockEnabled.value =
            if (!isNotificationServiceEnabled(this)) false else getNotificationBlockerState()

        // SettingsScreen reads sharedPreferences and the state fields set above, so the content is
        // set only after they are ready.
        setContent {
            SettingsScreen()
        }
    }

    /**
     * The second lambda passed to purchaseWith handles errors and ignores them. The third runs on
     * a successful purchase and calls recreate(), so onCreate runs again and reloads the pro
     * status and the layout.
     */
    private fun handlePurchase(pkg: Package) {
        // Handle the purchase logic here
        Purchases.sharedInstance.purchaseWith(
            PurchaseParams.Builder(this, pkg).build(),
            { _, _ -> },
            { _, _ -> recreate() }
        )

    }

    /**
     * Writes the unlock time under "user_number" in the separate "user_preferences" file. The text
     * field passes any parsed value here, including 0 for an empty field, and onDone and the
     * lifecycle methods later raise it to at least 7.
     */
    fun saveNumberToPreferences(context: Context, number: Int) {
        val sharedPref = context.getSharedPreferences("user_preferences", MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putInt("user_number", number)
        editor.apply() // Async save
    }

    // Function to retrieve number from SharedPreferences (default: 17)
    fun getNumberFromPreferences(context: Context): Int {
        // A missing key yields 17, which already lies inside the 7..999 range that the text
        // field's onDone enforces.
        val sharedPref = context.getSharedPreferences("user_preferences", MODE_PRIVATE)
        return sharedPref.getInt("user_number", 17)
    }


    override fun onResume() {
        super.onResume()
        // Both flags are re-read on every resume, so changes made by services or other screens
        // while this activity was paused are picked up before the next tap.
        isSKBlockServiceEnabled = sharedPreferences.getBoolean("skBlockServiceEnabled", false)
        isManualBlockServiceEnabled =
            sharedPreferences.getBoolean("manualBlockServiceEnabled", false)
        // Raises a stored unlock time below 7. For example, clearing the field saves 0, and
        // returning to the screen stores 7 here, although the text field keeps showing its
        // remembered text until it is edited.
        if (getNumberFromPreferences(this) < 7) {
            saveNumberToPreferences(this, 7)
        }

        // Fetch the state of the blocker immediately
        isNotificationBlockEnabled.value =
            if (!isNotificationServiceEnabled(this)) false else getNotificationBlockerState()

        // If the service is enabled, check the state of the toggle
        if (BDN_CHECK.value && isNotificationServiceEnabled(this)) {
            // Save state
            isNotificationBlockEnabled.value = true
            // Besides setting the state, this persists true and starts NotificationBlockerService,
            // so granting access after the permission dialog switches the blocker on without a
            // second tap.
            saveNotificationBlockerState(true)
            BDN_CHECK.value = false
        }
        else{
            // Cleared when access is still missing as well, so a later resume does not turn the
            // blocker on by itself.
            BDN_CHECK.value = false
        }

        // Refreshes pro status after returning from a purchase flow or the subscription page.
        // SettingsScreen's LaunchedEffect reads this value when it first runs.
        isProEnabled.value = SubscriptionManager.isProActive(this)
    }

    // run when activity stops running in background
    override fun onPause() {
        super.onPause()
        // Same floor of 7 as in onResume, applied when leaving the screen, so a field left empty
        // or below 7 never stays stored below the minimum.
        if (getNumberFromPreferences(this) < 7) {
            saveNumberToPreferences(this, 7)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Repeats the floor of 7 when the activity is destroyed, covering a value typed after the
        // last onPause.
        if (getNumberFromPreferences(this) < 7) {
            saveNumberToPreferences(this, 7)
        }
    }

    /**
     * Scans the running services the platform reports and compares each component class name with
     * serviceClass.name. It returns on the first match and returns false for an empty list.
     */
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true // Service is running
            }
        }
        return false // Service is not running
    }


    /**
     * Opens a browser with the selected URL.
     */
    fun openBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    fun openAccessibilitySettings(context: Context) {
        // Opens the system accessibility list, where the user can switch on the automatic blocking
        // service. Nothing is started from here directly.
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    object CustomColors {
        val LightPurple = Color(0xFFC4C4FE)
        val DarkPurple = Color(0xFF9C9CFB)
        val GrayStart = Color(0xFF999999)
        val GrayEnd = Color(0xFF333333)
    }


    /**
     * The screen is one scrollable column: unlock time, block buttons, hard mode, then a pro
     * section that is covered by a paywall overlay while isLayoutChange is false. Dialog flags
     * remembered at the top are checked after the layout, so each dialog is added on top when its
     * flag becomes true.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun SettingsScreen() {

        // Remember number value of text field
        val context = LocalContext.current
        // Seeded from the stored number only once thanks to remember. Later saves do not overwrite
        // the field text, so what the user typed stays visible even when the stored value differs.
        val numberState = remember { mutableStateOf(getNumberFromPreferences(context).toString()) }

        // Declare and Assign Fonts
        val neueMachinaRegular = FontFamily(Font(R.font.neuemachina_regular))

        // Remember showing windows
        val showUnlockTimeExplanation = remember { mutableStateOf(false) }
        // Set by the Manual block button, but only while hard mode is off.
        val showBlockAppsExplanation = remember { mutableStateOf(false) }
        // Set from the mirror info icon, and only for pro users.
        val showMirrorExplanation = remember { mutableStateOf(false) }
        // Set from the notifications info icon, and only for pro users.
        val showNotificationsExplanation = remember { mutableStateOf(false) }
        // Set when the notification switch is tapped without listener access, which opens the
        // permission explanation instead of changing the switch.
        val showNotificationPermissionExplanation = remember { mutableStateOf(false) }
        // Set by the text field when the user tries to edit the unlock time while a watcher
        // service is running.
        val showCantChangeUnlockTime = remember { mutableStateOf(false) }
        // Passed to SettingsScreenBlockedApps so its click handler can open the blocked-apps
        // dialog shown at the end of this function.
        val showBlockedAppsDialog = remember { mutableStateOf(false) }

        // Read from preferences during composition. The hard mode switch writes the new value
        // through saveServiceState, but the Manual block and blocked-apps handlers use this value
        // from the current composition.
        val hardModeEnabled = sharedPreferences.getBoolean("hardModeServiceEnabled", false)

        val focusManager = LocalFocusManager.current

        val neuemachinaBold = FontFamily(Font(R.font.neuemachina_bold))
        // Null until the offerings request succeeds. package1 reads it for the price text, and the
        // Subscribe button iterates it.
        val offerings = remember { mutableStateOf<Offerings?>(null) }

        val isLoading = remember { mutableStateOf(true) }
        val errorMessage = remember { mutableStateOf<String?>(null) }

        // Starts as the pro status at first composition. True hides the paywall and shows "Manage
        // subscription", and nothing in this function sets it back to false.
        var isLayoutChange = remember { mutableStateOf(isProEnabled.value) }

        // Issued on every composition of SettingsScreen. Each success writes offerings, which
        // recomposes the price text below.
        Purchases.sharedInstance.getOfferingsWith (
            onError = { },
            onSuccess = { fetchedOfferings ->
                offerings.value = fetchedOfferings
            }
        )

        // Any press on the background clears focus, which closes the number keyboard and ends
        // editing of the unlock time field.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    detectTapGestures(onPress = {
                        focusManager.clearFocus()
                    })
                },
            contentAlignment = Alignment.Center
        ) {
            // Only this inner column scrolls, so the dialogs added after the Box are not part of
            // the scrolled content.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start) {
                // All rows share 85% of the screen width, and SpaceBetween rows push their
                // controls to the right edge of that width.
                Column (
                    modifier = Modifier
                        .fillMaxWidth(0.85f),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(modifier = Modifier.height(40.dp))
                    // Unlock Time Row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Unlock time (s)",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontFamily = neueMachinaRegular
                        )

                        // Unlock Time Input Box
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Input is gated before it is stored: while AppWatcherService or
                            // AppWatcherServiceSK runs, edits are refused and a dialog explains
                            // why. Otherwise only digit strings of at most three characters are
                            // accepted and saved immediately.
                            OutlinedTextField(
                                value = numberState.value,
                                onValueChange = { newValue ->
                                    val isNumeric = newValue.all { it.isDigit() }

                                    // Check if the new value exceeds three digits
                                    val isOverLimit = newValue.length > 3

                                    val isServiceRunning = isServiceRunning(this@NewSettingsActivity, AppWatcherService::class.java) ||
                                            isServiceRunning(this@NewSettingsActivity, AppWatcherServiceSK::class.java)

                                    if (isServiceRunning) {
                                        // The field text is left unchanged, so the keystroke is
                                        // dropped while a watcher service runs.
                                        showCantChangeUnlockTime.value = true
                                    } else {

                                        // Ensure the new value is either empty or consists solely of digits,
                                        // and not exceeds three digits
                                        if ((newValue.isEmpty() || isNumeric) && !isOverLimit) {
                                            // Worked cases: "12" is shown and saves 12, "" is
                                            // shown and saves 0, while "12a" or "1234" are
                                            // rejected and the old text stays.
                                            numberState.value = newValue

                                            // Call saveNumberToPreferences with the new value
                                            saveNumberToPreferences(context, newValue.toIntOrNull() ?: 0)
                                        }
                                    }

                                },
                                modifier = Modifier
                                    .size(96.dp, 90.dp)
                                    .padding(horizontal = 7.dp, vertical = 16.dp),
                                textStyle = TextStyle(
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontFamily = neueMachinaRegular,
                                    lineHeight = 17.sp
                                ),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(
                                    onDone = {
                                        val value = numberState.value.toIntOrNull() ?: 0
                                        when {
                                            // An empty field parses to 0 through toIntOrNull, so
                                            // it also lands here. For example, "5" becomes "7", 7
                                            // is saved, and a short toast explains the minimum.
                                            value < 7 -> {
                                                numberState.value = "7"
                                                saveNumberToPreferences(context, 7)
                                                focusManager.clearFocus()
                                                Toast.makeText(this@NewSettingsActivity, "The minimum unlock time is 7 seconds.", Toast.LENGTH_SHORT).show()
                                            }
                                            // Caps the value at 999 and rewrites the field text to
                                            // match before saving.
                                            value > 999 -> {
                                                numberState.value = "999"
                                                saveNumberToPreferences(context, 999)
                                                focusManager.clearFocus()
                                            }
                                            else -> {
                                                // Values from 7 to 999 are saved unchanged and the
                                                // keyboard is closed.
                                                saveNumberToPreferences(context, value)
                                                focusManager.clearFocus()
                                            }
                                        }
                                    }
                                ),
                                singleLine = true,

                                colors = TextFieldDefaults.outlinedTextFieldColors(
                                    backgroundColor = Color.Black,
                                    cursorColor = Color.White,
                                    focusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                                    unfocusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                                )
                            )
                        }
                    }

                    Spacer(Modifier.height(35.dp))

                    // While hard mode is on, the click does nothing. Otherwise it only opens the
                    // explanation dialog.
                    MaterialButton(
                        onClick = {
                            if(!hardModeEnabled){
                                showBlockAppsExplanation.value = true
                            }
                        },
                        modifier = Modifier
                            .border(1.dp, Color.White),
                        colors = ButtonDefaults.outlinedButtonColors(backgroundColor = Color.Black, contentColor = Color.White)
                    ) {
                        Text(
                            "Manual block",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontFamily = neueMachinaRegular
                        )
                    }

                    Spacer(Modifier.height(30.dp))

                    // Sends the user to system accessibility settings, so the button reflects no
                    // state of its own.
                    MaterialButton(
                        onClick = {
                            openAccessibilitySettings(context)
                        },
                        modifier = Modifier
                            .border(1.dp, Color.White),
                        colors = ButtonDefaults.outlinedButtonColors(backgroundColor = Color.Black, contentColor = Color.White)
                    ) {
                        Text(
                            "Automatic block",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontFamily = neueMachinaRegular
                        )
                    }

                    Spacer(Modifier.height(30.dp))

                    // SettingsScreenBlockedApps is called during composition, and its return value
                    // is used as the click handler. It receives the hard mode value and the dialog
                    // flag, so it can decide what a click does.
                    MaterialButton(
                        onClick = SettingsScreenBlockedApps(hardModeEnabled, this@NewSettingsActivity, context, showBlockedAppsDialog),
                        modifier = Modifier
                            .border(1.dp, Color.White),
                        colors = ButtonDefaults.outlinedButtonColors(backgroundColor = Color.Black, contentColor = Color.White)
                    ) {
                        // The button label comes from a separate composable that receives the same
                        // font as the other labels.
                        SettingsScreenBlockedAppsLabel(neueMachinaRegular)
                    }

                    Spacer(Modifier.height(50.dp))

                    // Hard Mode
                    Column(
                        modifier = Modifier,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Label on the left and the switch on the right, spread across the 85%
                        // width.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "Hard mode",
                                color = Color.White,
                                fontSize = 20.sp,
                                fontFamily = neueMachinaRegular
                            )


                            // Defaults to true when the key is missing. It decides which pair of
                            // services the hard mode switch controls: OverlayService with
                            // HardModeServiceC, or the watcher services with HardModeService.
                            val isOverlayServiceEnabled = sharedPreferences.getBoolean("overlayServiceEnabled", true)
                            // Seeded from the stored hard mode flag once, then kept in sync with
                            // the taps below.
                            var switchState by remember { mutableStateOf(hardModeEnabled) }

                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The order matters. First, whether normal blocking was running is
                                // recorded or restored, based on the old switch value. Then the
                                // new value is persisted. Then the services are swapped. Turning
                                // on stops the normal watcher or overlay service and starts a
                                // hard-mode service with the extras naming this package as
                                // unlocked. Turning off reverses that swap.
                                Switch(
                                    checked = switchState,
                                    onCheckedChange = { checked ->
                                        if(switchState == false) {
                                            // The switch is going from off to on, so the running
                                            // state of either watcher service is saved as
                                            // "blockWasOn" before they are stopped below.
                                            saveBlockState()
                                        }else{
                                            // The switch is going from on to off. If blocking was
                                            // running when hard mode began, AppWatcherService is
                                            // started again, whichever watcher was the one
                                            // running.
                                            if(getBlockState()){
                                                startService(Intent(context, AppWatcherService::class.java))
                                            }
                                        }

                                        switchState = checked
                                        saveServiceState(checked)
                                        if (checked) {
                                            // Overlay mode is off, so the watcher services are
                                            // replaced by HardModeService.
                                            if (!isOverlayServiceEnabled) {

                                                // AppWatcherService is stopped only when manual
                                                // blocking is stored as enabled. Each branch then
                                                // starts HardModeService with identical extras.
                                                if (isManualBlockServiceEnabled) {
                                                    stopService(Intent(this@NewSettingsActivity, AppWatcherService::class.java))

                                                    val intent = Intent(this@NewSettingsActivity, HardModeService::class.java).apply {
                                                        putExtra("unlocked_app", "com.dorlerio")
                                                        putExtra("unlock_state", true)
                                                    }
                                                    startService(intent)
                                                } else {
                                                    // Without manual blocking, AppWatcherServiceSK is
                                                    // stopped only if it is actually running.
                                                    // HardModeService is started in both cases.
                                                    if (isServiceRunning(context, AppWatcherServiceSK::class.java)) {

                                                        stopService(Intent(this@NewSettingsActivity, AppWatcherServiceSK::class.java))


                                                        val intent = Intent(this@NewSettingsActivity, HardModeService::class.java).apply {
                                                            putExtra("unlocked_app", "com.dorlerio")
                                                            putExtra("unlock_state", true)
                                                        }
                                                        startService(intent)
                                                    } else {

                                                        val intent = Intent(this@NewSettingsActivity, HardModeService::class.java).apply {
                                                            putExtra("unlocked_app", "com.dorlerio")
                                                            putExtra("unlock_state", true)
                                                        }
                                                        startService(intent)
                                                    }
                                                }
                                            } else {

                                                // Overlay mode is on. The manual watcher is stopped
                                                // if enabled, and OverlayService is stopped before
                                                // HardModeServiceC takes over.
                                                if (isManualBlockServiceEnabled) {
                                                    stopService(
                                                        Intent(
                                                            this@NewSettingsActivity,
                                                            AppWatcherService::class.java
                                                        )
                                                    )
                                                }
                                                // Stopped before HardModeServiceC starts, so the two
                                                // overlay-based services do not run together.
                                                stopService(
                                                    Intent(
                                                        this@NewSettingsActivity,
                                                        OverlayService::class.java
                                                    )
                                                )

                                                // Receives the same two extras as HardModeService:
                                                // this package as the unlocked app and an unlock
                                                // state of true.
                                                val intent = Intent(
                                                    this@NewSettingsActivity,
                                                    HardModeServiceC::class.java
                                                ).apply {
                                                    putExtra("unlocked_app", "com.dorlerio")
                                                    putExtra("unlock_state", true)
                                                }
                                                startService(intent)
                                            }
                                        } else {
                                            // Turning off in overlay mode stops HardModeServiceC,
                                            // then starts NotificationService and OverlayService
                                            // again.
                                            if(isOverlayServiceEnabled) {
                                                stopService(Intent(this@NewSettingsActivity, HardModeServiceC::class.java))

                                                // Started through the composition's context rather
                                                // than the activity, unlike the neighbouring service
                                                // calls.
                                                val intent = Intent(context, NotificationService::class.java)
                                                context.startService(intent)

                                                startService(
                                                    Intent(
                                                        this@NewSettingsActivity,
                                                        OverlayService::class.java
                                                    )
                                                )
                                            }else{
                                                // Turning off without overlay mode only stops
                                                // HardModeService. The watcher was already restarted
                                                // above if "blockWasOn" was true.
                                                stopService(
                                                    Intent(
                                                        this@NewSettingsActivity,
                                                        HardModeService::class.java
                                                    )
                                                )
                                            }
                                        }

                                    },

                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = Color.White,
                                        uncheckedThumbColor = Color.Gray,
                                        uncheckedTrackColor = Color.White
                                    )
                                )
                                // An empty 17dp box matching the info icons used in the pro rows,
                                // so this switch lines up with the switches below.
                                Box(modifier = Modifier.size(17.dp))
                            }
                        }



                        // The description is limited to 80% width, so it wraps before reaching the
                        // switch column.
                        MaterialText(
                            "Makes you hold the button and think whenever you open social media.",
                            modifier = Modifier.fillMaxWidth(0.80f),
                            color = Color.White, fontSize = 15.sp,
                            fontFamily = neueMachinaRegular,

                            textAlign = TextAlign.Left)



                    }


                    // Header of the pro section: a logo in a fixed 17dp row followed by a divider.
                    Spacer(Modifier.height(70.dp))
                    Column(
                        modifier = Modifier,
                        horizontalAlignment = Alignment.Start) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(17.dp),
                            contentAlignment = Alignment.TopStart) {
                            Image(
                                painter = painterResource(id = R.drawable.logo_pro),
                                contentDescription = null,
                                modifier = Modifier.align(Alignment.CenterStart)
                            )
                        }
                        Spacer(modifier = Modifier.height(12.dp))

                        Divider()
                    }

                    // Keyed on the state object rather than its value, so the effect runs when it
                    // enters composition. A true pro status then removes the paywall overlay.
                    LaunchedEffect(isProEnabled) {
                        if(isProEnabled.value){
                            isLayoutChange.value = true
                        }
                    }


                    // Stacks the pro settings column with the paywall overlay. The overlay sizes
                    // itself to this box with matchParentSize, so it covers exactly the pro
                    // settings.
                    Box(
                        modifier = Modifier,
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Subscription Layout
                        Column(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalAlignment = Alignment.Start) {

                            Spacer(modifier = Modifier.height(60.dp))


                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The timer icon is tinted white to match the text. Only the text
                                // next to it is clickable.
                                Image(
                                    painter = painterResource(id = R.drawable.timer_icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    colorFilter = ColorFilter.tint(Color.White)
                                )
                                Spacer(modifier = Modifier.width(5.dp))
                                // Opens StopwatchActivity on tap. While the paywall is shown, the
                                // overlay's tap handler catches taps before they reach this text.
                                Text(
                                    text = "Phone-free timer",
                                    modifier = Modifier
                                        .clickable {
                                            startActivity(
                                                Intent(
                                                    this@NewSettingsActivity,
                                                    StopwatchActivity::class.java
                                                )
                                            )
                                        },
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontFamily = neueMachinaRegular,
                                    textDecoration = TextDecoration.Underline
                                )
                            }

                            Spacer(modifier = Modifier.height(47.dp))


                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                MaterialText(
                                    "Mirror",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontFamily = neueMachinaRegular
                                )

                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Without the camera permission, the first tap only requests
                                    // it and the switch keeps its old value. The result handler
                                    // then turns the mirror on. With the permission, the switch
                                    // writes the new value straight away.
                                    Switch(
                                        checked = mirrorSwitchState.value,
                                        onCheckedChange = {
                                            if (ContextCompat.checkSelfPermission(
                                                    this@NewSettingsActivity,
                                                    android.Manifest.permission.CAMERA
                                                ) == PackageManager.PERMISSION_DENIED
                                            ) {
                                                // The answer arrives in onRequestPermissionsResult
                                                // under CAMERA_REQUEST_CODE.
                                                ActivityCompat.requestPermissions(
                                                    this@NewSettingsActivity,
                                                    arrayOf(android.Manifest.permission.CAMERA),
                                                    CAMERA_REQUEST_CODE
                                                )
                                            } else {
                                                // Stores MIRROR_TYPE or QUOTES_PACKAGE_TYPE as the
                                                // block-screen type, depending on the new switch
                                                // value.
                                                updateMirrorSwitchStateAndPreferences(it)
                                            }
                                        },
                                        colors = SwitchDefaults.colors(
                                            checkedThumbColor = Color.White,
                                            checkedTrackColor = Color.White,
                                            uncheckedThumbColor = Color.Gray,
                                            uncheckedTrackColor = Color.White
                                        )
                                    )

                                    // The info dialog opens only when isProEnabled is true. For
                                    // other users the tap has no effect.
                                    Image(
                                        painter = painterResource(id = R.drawable.info_icon_final),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(17.dp)
                                            .clickable {
                                                if (isProEnabled.value) {
                                                    showMirrorExplanation.value = true
                                                }
                                            },
                                        colorFilter = ColorFilter.tint(Color.Gray)
                                    )
                                }
                            }


                            Spacer(modifier = Modifier.height(47.dp))




                            // Notifications
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                MaterialText(

                                    "Block distracting\nnotifications",
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontFamily = neueMachinaRegular
                                )

                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Without listener access the switch never changes; the
                                    // permission explanation opens instead. With access, the new
                                    // value is stored, and true also starts the blocker service.
                                    Switch(
                                        checked = isNotificationBlockEnabled.value,
                                        onCheckedChange = {
                                            if (!isNotificationServiceEnabled(this@NewSettingsActivity)) {
                                                // Notification service is not enabled, show permission explanation
                                                showNotificationPermissionExplanation.value = true
                                            } else {
                                                // Notification service is already enabled, toggle the switch and save the state
                                                saveNotificationBlockerState(it)
                                            }
                                        },  colors = SwitchDefaults.colors(
                                            checkedThumbColor = Color.White,
                                            checkedTrackColor = Color.White,
                                            uncheckedThumbColor = Color.Gray,
                                            uncheckedTrackColor = Color.White
                                        )
                                    )

                                    // As with the mirror icon, the explanation opens only for pro
                                    // users.
                                    Image(
                                        painter = painterResource(id = R.drawable.info_icon_final),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(17.dp)
                                            .clickable {
                                                if (isProEnabled.value) {
                                                    showNotificationsExplanation.value = true
                                                }
                                            },
                                        colorFilter = ColorFilter.tint(Color.Gray)
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(47.dp))



                            //Add Quotes
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Opens QuotesSetupActivity, where the quotes shown by the quotes
                                // block-screen type are set up.
                                MaterialText(
                                    text = "Add quotes",
                                    modifier = Modifier
                                        .clickable {
                                            startActivity(
                                                Intent(
                                                    this@NewSettingsActivity,
                                                    QuotesSetupActivity::class.java
                                                )
                                            )
                                        },
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontFamily = neueMachinaRegular,
                                    textDecoration = TextDecoration.Underline
                                )

                                // Drawn larger than the other icons at 34dp and tinted white, and
                                // it takes no clicks.
                                Image(
                                    painter = painterResource(id = R.drawable.closed_icon),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(34.dp),
                                    colorFilter = ColorFilter.tint(Color.White))
                            }

                            Spacer(modifier = Modifier.height(47.dp))


                        }

                        // While isLayoutChange is false, this overlay covers the pro settings. Its
                        // empty tap detector consumes taps, and 85% black hides the controls
                        // below.
                        if(!isLayoutChange.value){
                            // Pro Layout
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .fillMaxSize()
                                    .pointerInput(Unit) {
                                        // Consume taps so the settings below can't be used
                                        detectTapGestures { }
                                    }
                                    .background(Color.Black.copy(alpha = 0.85f)),
                                contentAlignment = Alignment.Center
                            ) {

                                // First: SlideshowScreen
                                Column(
                                    modifier = Modifier,
                                    horizontalAlignment = Alignment.Start) {
                                    // The slideshow fills the overlay width, and the 80dp spacer
                                    // keeps it clear of the Subscribe button, which is aligned to
                                    // the bottom.
                                    SlideshowScreen()

                                    Spacer(modifier = Modifier.height(80.dp))
                                }


                                // Second: Purchase Button
                                Column(
                                    modifier = Modifier.align(Alignment.BottomCenter),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {

                                    // First package of the "default" offering, used only for the
                                    // price text. It is null until offerings load, so formatPrice
                                    // then receives null.
                                    val package1 = offerings.value?.getOffering("default")?.availablePackages?.firstOrNull()

                                    // Sends a new offerings request, then iterates the offerings
                                    // already held in state, since the new request completes
                                    // later. Each offering's first package whose offering id is
                                    // "default" is bought through handlePurchase.
                                    Button(
                                        onClick = {
                                            Purchases.sharedInstance.getOfferingsWith (
                                                onError = { error ->
                                                    errorMessage.value = "Couldn't retrieve products. Please try again later"
                                                    isLoading.value = false
                                                },
                                                onSuccess = { fetchedOfferings ->
                                                    offerings.value = fetchedOfferings
                                                    isLoading.value = false
                                                }
                                            )



                                            offerings.value?.all?.forEach { (offeringIdentifier, offering) ->
                                                offering.availablePackages.firstOrNull { it.offering == "default" }?.let { defaultPackage ->
                                                    // Process the default package for this offering.
                                                    handlePurchase(defaultPackage)
                                                    isAfterPurchase = true
                                                }
                                            }
                                        },
                                        modifier = Modifier
                                            .height(65.dp)
                                            .drawWithContent {
                                                // The button content is drawn first, so the glow and
                                                // the thin border in drawNeonStroke are painted over
                                                // it.
                                                drawContent()
                                                drawNeonStroke(8.dp)
                                            },
                                        shape = RoundedCornerShape(0.dp),
                                        colors = ButtonDefaults3.buttonColors(
                                            containerColor = Color.White,
                                            contentColor = Color.White
                                        )
                                    ) {
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Text("Subscribe ",
                                                fontSize = 17.sp,
                                                color = Color.Black,
                                                fontFamily = neuemachinaBold)
                                        }
                                    }

                                    // The wording depends on whether the user has purchased
                                    // before. First-time buyers see the 14-day trial text, and
                                    // others see only the monthly price.
                                    if(!SubscriptionManager.hasMadePurchaseBefore()) {
                                        Text(
                                            text = "\n14-day free trial, then ${SubscriptionManager.formatPrice(package1?.product?.price?.formatted, context)} per month. Cancel anytime.\n",
                                            modifier = Modifier.fillMaxWidth(0.7f),
                                            color = Color.Gray,
                                            fontSize = 14.sp,
                                            fontFamily = neuemachinaBold,
                                            textAlign = TextAlign.Center,

                                            )
                                    }else{
                                        // Same price source as the trial text, at a slightly wider
                                        // 75% width.
                                        Text(
                                            text = "\n${SubscriptionManager.formatPrice(package1?.product?.price?.formatted, context)} per month. Cancel anytime.\n",
                                            modifier = Modifier.fillMaxWidth(0.75f),
                                            color = Color.Gray,
                                            fontSize = 14.sp,
                                            fontFamily = neuemachinaBold,
                                            textAlign = TextAlign.Center,
                                        )
                                    }
                                }
                            }
                        }
                    }


                    // Divider closing the pro section, below the overlay and the settings it
                    // covers.
                    Divider()


                    Spacer(modifier = Modifier.height(35.dp))

                    // Shown only once the paywall is gone, since only subscribers have a
                    // subscription to manage.
                    if(isLayoutChange.value){

                        Spacer(modifier = Modifier.height(2.dp))


                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Tapping opens the store's subscription page. The trailing newline
                            // adds space below the link.
                            MaterialText("Manage subscription\n",
                                modifier = Modifier
                                    .clickable { openPlaystoreAccount() },
                                color = Color.White,
                                fontSize = 17.sp,
                                fontFamily = neueMachinaRegular,
                                textDecoration = TextDecoration.Underline,
                                textAlign = TextAlign.Center,
                                lineHeight = 26.sp
                            )
                        }

                        Spacer(modifier = Modifier.height(2.dp))
                    }


                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Support heading. The contact line and the copy icon below share one row.
                        MaterialText("Feedback and Support:",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontFamily = neueMachinaRegular,
                            textAlign = TextAlign.Center,
                            lineHeight = 26.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(2.dp))

                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        MaterialText("contact@support.example",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontFamily = neueMachinaRegular,
                            textAlign = TextAlign.Center,
                            lineHeight = 26.sp
                        )

                        Spacer(modifier = Modifier.width(7.dp))
                        // Copies the support address and shows a toast, so the user does not have
                        // to select the text.
                        CopyIcon()
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }
        }

        // Dialogs are declared after the main Box, so each one appears over the settings when its
        // remembered flag is true.
        if (showUnlockTimeExplanation.value) {
            ShowUnlockTimeExplanation {
                showUnlockTimeExplanation.value = false
            }
        }

        // Closing the dialog only clears the flag. Nothing else changes.
        if (showBlockAppsExplanation.value) {

            ShowBlockedAppsExplanation(onDismiss = { showBlockAppsExplanation.value = false })
        }

        if (showMirrorExplanation.value) {
            ShowMirrorExplanation(onDismiss = {
                showMirrorExplanation.value = false
            })
        }

        if (showNotificationsExplanation.value) {
            ShowNotificationsExplanation(onDismiss = {
                showNotificationsExplanation.value = false
            })
        }

        if (showNotificationPermissionExplanation.value) {
            // Okay closes the dialog and opens the notification-listener settings.
            ShowNotificationPermissionExplanation(close = NotificationPermissionExplanationDismiss({

                // Runs as part of the handler that NotificationPermissionExplanationDismiss builds
                // together with this activity.
                showNotificationPermissionExplanation.value = false

            }, this@NewSettingsActivity), onDismiss = {
                showNotificationPermissionExplanation.value = false // Close the explanation dialog
            })
        }

        // The dismiss handler is built once for outside taps and again for the confirm button.
        // Each button and text helper returns a function that is called right away inside its
        // slot.
        if (showBlockedAppsDialog.value) {
            AlertDialog(
                onDismissRequest = ShowBlockedAppsDialogDismiss(showBlockedAppsDialog),
                confirmButton = { BlockedAppsExplanationButton(ShowBlockedAppsDialogDismiss(showBlockedAppsDialog), neueMachinaRegular)() },
                text = { BlockedAppsExplanationText(neueMachinaRegular)() }
            )
        }

        // Opened by the text field while a watcher service runs. Dismissing it only clears the
        // flag.
        if (showCantChangeUnlockTime.value) {
            ShowCantChangeTimeDialog(onDismiss = {
                showCantChangeUnlockTime.value = false // Close the explanation dialog
            })
        }
    }

    /**
     * Draws a glow as the shadow of a fully transparent stroke, so only the blurred halo shows,
     * and then a crisp 1dp white border. With radius 8.dp, both the blur and the corner radii are
     * 8dp in pixels, and the stroke is 30 pixels wide.
     */
    private fun ContentDrawScope.drawNeonStroke(radius: Dp) {
        val paint = Paint().apply {
            style = PaintingStyle.Stroke
            strokeWidth = 30f
        }

        // The framework paint is used because setShadowLayer is available only on the platform
        // paint. Its color is transparent white, so the stroke itself is invisible.
        val frameworkPaint = paint.asFrameworkPaint()
        val frameworkColor = Color.White.copy(alpha = 0.0f)
        frameworkPaint.color = frameworkColor.toArgb()
        // The shadow has zero offset and half-transparent white, so the halo spreads evenly around
        // every edge.
        frameworkPaint.setShadowLayer(
            radius.toPx(), //Neon效果范围
            0f,
            0f,
            Color.White.copy(alpha = 0.5f).toArgb()
        )

        this.drawIntoCanvas {
            // This pass paints only the shadow, with rounded corners matching the blur radius,
            // across the full size of the button.
            it.drawRoundRect(
                0f,
                0f,
                this.size.width,
                this.size.height,
                radius.toPx(),
                radius.toPx(),
                paint
            )
        }
        // Square-cornered border on top of the glow, with a width of 1dp converted to pixels.
        drawRoundRect(
            color = Color.White,
            topLeft = Offset.Zero,
            size = this.size,
            cornerRadius = CornerRadius.Zero,
            style = Stroke(width = 1.dp.toPx())
        )
    }

    /**
     * Four feature images in a fixed order. SlideshowComposable indexes into this list.
     */
    @Composable
    fun SlideshowScreen() {
        val images = listOf(
            R.drawable.feature1,
            R.drawable.notifications_feature,
            R.drawable.feature3,
            R.drawable.feature4
        )
        SlideshowComposable(imageIds = images)
    }


    @Composable
    fun SlideshowComposable(imageIds: List<Int>) {
        // Random.nextInt(0, 3) excludes the upper bound, so the first image shown is index 0, 1 or
        // 2. Remembering it keeps the choice across recompositions.
        val currentIndex = remember { mutableStateOf(Random.nextInt(0, 3)) }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Fills the square box, scaled to its width, with the arrows drawn over its left and
            // right edges.
            Image(
                painter = painterResource(id = imageIds[currentIndex.value]),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillWidth
            )

            // (iii) Przyciski sterowania
            Image(
                painter = painterResource(id = R.drawable.arrow_back),
                contentDescription = null,
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(27.dp)
                    .align(Alignment.CenterStart)
                    .clickable(onClick = SlideshowPreviousImage(imageIds.toMutableList(), currentIndex))
            )
            // Gets a fresh mutable copy of the id list on each composition, together with the
            // shared index state that the click handler changes.
            Image(
                painter = painterResource(id = R.drawable.arrow_forward),
                contentDescription = null,
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(27.dp)
                    .align(Alignment.CenterEnd)
                    .clickable(onClick = SlideshowNextImage(imageIds.toMutableList(), currentIndex))
            )
        }
    }

    /**
     * True when this app's package is in the set of packages with enabled notification listeners,
     * which is the access the blocker switch needs.
     */
    private fun isNotificationServiceEnabled(context: Context): Boolean {
        val enabledListeners =
            NotificationManagerCompat.getEnabledListenerPackages(context)  // Pobierz listing wszystkich dozwolonych aplikacji
        return enabledListeners.contains(context.packageName)  // Sprawdź czy Twoja apka jest na liście
    }

    /**
     * Updates the switch state first, then assigns the type through BlockScreenType: true selects
     * MIRROR_TYPE, and false selects QUOTES_PACKAGE_TYPE.
     */
    private fun updateMirrorSwitchStateAndPreferences(newValue: Boolean) {
        val blockScreenType = BlockScreenType(this)
        mirrorSwitchState.value = newValue
        if (newValue) blockScreenType.blockScreenType = blockScreenType.MIRROR_TYPE
        else blockScreenType.blockScreenType = blockScreenType.QUOTES_PACKAGE_TYPE
    }

    /**
 * Zapisuje stan wżywota blokera powiadomień do preferencji aplikacji.
 *
 * @param state true - aby włączyć, false - aby wyłączyć.
 */
    private fun saveNotificationBlockerState(state: Boolean) {
        // The switch state is updated before the write, so the switch moves at once, and apply
        // saves in the background.
        isNotificationBlockEnabled.value = state
        val editor = sharedPreferences.edit()
        editor.putBoolean("isNotificationBlockerEnabled", state)
        editor.apply()

        // Only true starts NotificationBlockerService. False just clears the stored flag, with no
        // service call from here.
        if (state) {
            // Jeśli włożono blokowanie, uruchom usługę blokowania powiadomień
            val intent = Intent(this, NotificationBlockerService::class.java)
            startService(intent)
        }
    }


    /**
     * Missing key means off. Callers combine this with the listener-access check before showing
     * it.
     */
    private fun getNotificationBlockerState(): Boolean {
        return sharedPreferences.getBoolean("isNotificationBlockerEnabled", false)
    }
    /**
     * Only a granted camera result under CAMERA_REQUEST_CODE turns the mirror on. A denial leaves
     * mirrorSwitchState as it was, and other request codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CAMERA_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateMirrorSwitchStateAndPreferences(true)
        }
    }

    /**
     * The button and text helpers each return a function that is called inside its slot. onDismiss
     * serves both the outside tap and the button.
     */
    @Composable
    fun ShowCantChangeTimeDialog(onDismiss: () -> Unit) {
        val neueFontFamily = FontFamily(Font(R.font.neuemachina_regular))
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { CantChangeTimeDialogButton(onDismiss, neueFontFamily)() },
            text = { CantChangeTimeDialogText(neueFontFamily)() }
        )
    }


    /**
     * Single-button dialog. Both the Okay button and an outside tap call onDismiss.
     */
    @Composable
    fun ShowMirrorExplanation(onDismiss: () -> Unit) {
        val regularFontFamily = FontFamily(Font(R.font.neuemachina_regular))

        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onDismiss
                ) {
                    Text(text = "Okay", fontFamily = regularFontFamily)
                }
            },
            text = {
                Text(
                    text = "Don't worry. I don't see any of your screen captures or do anything nefarious with them. The permission is required to use text recognition, which is used to detect short form video content on your screen. You have the power.",
                    fontFamily = regularFontFamily
                )
            }
        )
    }

    /**
     * Same layout as the mirror explanation, with the notifications text.
     */
    @Composable
    fun ShowNotificationsExplanation(onDismiss: () -> Unit) {
        val regularFontFamily = FontFamily(Font(R.font.neuemachina_regular))

        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onDismiss
                ) {
                    Text(text = "Okay", fontFamily = regularFontFamily)
                }
            },
            text = {
                Text(
                    text = "This permission is needed for the Gentle reminder and cooldown timer feature. It is also required for the service that tests for overlay permission to run in the background. The app does not send you any other notifications.",
                    fontFamily = regularFontFamily
                )
            }
        )
    }

    /**
     * The two parameters are distinct: the Okay button calls close, and an outside tap calls
     * onDismiss. The caller passes separate handlers for each.
     */
    @Composable
    fun ShowNotificationPermissionExplanation(onDismiss: () -> Unit, close: () -> Unit) {
        val regularFontFamily = FontFamily(Font(R.font.neuemachina_regular))
        val boldFontFamily = FontFamily(Font(R.font.neuemachina_bold))

        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        close()
                    }
                ) {
                    Text(text = "Okay", fontFamily = regularFontFamily)
                }
            },
            text = {
                Text(
                    text = buildAnnotatedString {
                        append("Scroll Killer needs this permission to ")
                        // Only the middle phrase uses the bold family, and the text around it
                        // keeps the regular font passed to Text.
                        withStyle(SpanStyle(fontFamily = boldFontFamily)) {
                            append("keep its service running in the background")
                        }
                        append(". This permission window shall appear again when the service starts.")
                    },
                    fontFamily = regularFontFamily
                )
            }
        )
    }

    /**
     * Same single-button layout with a "Got it" label. Nothing in SettingsScreen sets the flag
     * that shows it.
     */
    @Composable
    fun ShowUnlockTimeExplanation(onDismiss: () -> Unit) {
        val regularFontFamily = FontFamily(Font(R.font.neuemachina_regular))

        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onDismiss
                ) {
                    Text(text = "Got it", fontFamily = regularFontFamily)
                }
            },
            text = {
                Text(
                    text = "Think of this as your 'break time' from the app. If you accidentally open it, you have that much time to look around before Scroll Killer wakes up, well, kills your scroll. Just a friendly heads-up: if this time gets too long, you might be looking at a bigger screen time problem in Digital Wellbeing.",
                    fontFamily = regularFontFamily
                )
            }
        )
    }

    /**
     * Opened by the Manual block button while hard mode is off. Both the button and an outside tap
     * call onDismiss.
     */
    @Composable
    fun ShowBlockedAppsExplanation(onDismiss: () -> Unit) {
        val regularFontFamily = FontFamily(Font(R.font.neuemachina_regular))

        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onDismiss
                ) {
                    Text(text = "Got it", fontFamily = regularFontFamily)
                }
            },
            text = {
                Text(
                    text = "Select any app you want Scroll Killer to keep an eye on. It's smart enough to only pop up when you're deep in the YouTube Shorts swirl or scrolling through Reels. Any attempt to access short form content will be blocked.",
                    fontFamily = regularFontFamily
                )
            }
        )
    }

    /**
     * A white 20dp icon. The click copies through the composition's clipboard manager and shows a
     * toast with the current context.
     */
    @Composable
    fun CopyIcon() {
        val context = LocalContext.current
        val clipboardManager = LocalClipboardManager.current

        Icon(
            painter = painterResource(R.drawable.copy_icon),
            contentDescription = "Copy Email",
            modifier = Modifier
                .size(20.dp)
                .clickable {
                    copyTextToClipboard(clipboardManager, context)
                },
            tint = Color.White
        )
    }

    /**
     * Replaces the clipboard contents with the fixed support address, then confirms with a short
     * toast.
     */
    private fun copyTextToClipboard(clipboardManager: ClipboardManager, context: Context) {
        val email = "contact@mail.example"
        clipboardManager.setText(AnnotatedString(email))
        Toast.makeText(context, "Email address copied.", Toast.LENGTH_SHORT).show()
    }

    private fun saveServiceState(isEnabled: Boolean) {
        // The KTX edit block applies asynchronously by default. The hard mode flag is read the
        // next time SettingsScreen composes or runs onResume.
        sharedPreferences.edit {
            putBoolean("hardModeServiceEnabled", isEnabled)
        }
    }

    private fun saveBlockState() {
        // Records whether either watcher service is running, so turning hard mode off can restart
        // blocking if it was on.
        val isBlockRunning = isServiceRunning(this, AppWatcherService::class.java) ||
            isServiceRunning(this, AppWatcherServiceSK::class.java)
        sharedPreferences.edit {
            putBoolean("blockWasOn", isBlockRunning)
        }
    }

    private fun getBlockState(): Boolean {
        // Missing key means blocking was off, so turning hard mode off does not start
        // AppWatcherService.
        return sharedPreferences.getBoolean("blockWasOn", false)
    }

    private fun openPlaystoreAccount() {
        try {
            // Opens the store's subscription page for this app through ACTION_VIEW. If no activity
            // can handle it, the catch below shows a toast instead of crashing.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "https://play.google.com/store/account/subscriptions?sku=dorlerio.pro&package=com.dorlerio".toUri()
                )
            )
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Can't open the browser", Toast.LENGTH_SHORT).show()
        }
    }
}
