package com.dorlerio

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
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
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.dorlerio.hardmode.HardModeService
import com.dorlerio.hardmodewithscrollkiller.HardModeServiceC
import com.dorlerio.quotes.QuotesSetupActivity
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK
import com.dorlerio.scrollkillerfeature.OverlayService
import com.dorlerio.stopwatch.StopwatchActivity

class NewSettingsActivity : ComponentActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private var isAfterPurchase = false
    private var isManualBlockServiceEnabled = false
    private lateinit var isNotificationBlockEnabled: MutableState<Boolean>
    private val CAMERA_REQUEST_CODE = 100
    private lateinit var mirrorSwitchState: MutableState<Boolean>
    private lateinit var isProEnabled: MutableState<Boolean>

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun SettingsScreen() {

        // Remember number value of text field
        val context = LocalContext.current
        // The field shows the stored unlock time as text so it can be edited freely; the int is
        // only clamped on Done, so prefs may briefly hold values below 7 while typing.
        val numberState = remember { mutableStateOf(getNumberFromPreferences(context).toString()) }

        // Declare and Assign Fonts
        val neueMachinaRegular = FontFamily(Font(R.font.neuemachina_regular))

        // Remember showing windows
        val showUnlockTimeExplanation = remember { mutableStateOf(false) }
        val showBlockAppsExplanation = remember { mutableStateOf(false) }
        val showMirrorExplanation = remember { mutableStateOf(false) }
        val showNotificationsExplanation = remember { mutableStateOf(false) }
        val showNotificationPermissionExplanation = remember { mutableStateOf(false) }
        val showCantChangeUnlockTime = remember { mutableStateOf(false) }

        // Read once per composition, not observed: toggling the hard mode switch below does not
        // update this value until the screen recomposes, so the Manual block button keeps the old
        // behaviour.
        val hardModeEnabled = sharedPreferences.getBoolean("hardModeServiceEnabled", false)

        val focusManager = LocalFocusManager.current

        val neuemachinaBold = FontFamily(Font(R.font.neuemachina_bold))
        val offerings = remember { mutableStateOf<Offerings?>(null) }

        val isLoading = remember { mutableStateOf(true) }
        val errorMessage = remember { mutableStateOf<String?>(null) }

        // Starts as the pro state at first composition; afterwards it only moves from false to
        // true via the LaunchedEffect, never back, so losing pro while on this screen keeps the
        // unlocked layout.
        var isLayoutChange = remember { mutableStateOf(isProEnabled.value) }

        // Runs on every recomposition, not once, so each state change here issues another
        // offerings request; errors are ignored and the paywall price stays empty until a fetch
        // succeeds.
        Purchases.sharedInstance.getOfferingsWith (
            onError = { },
            onSuccess = { fetchedOfferings ->
                offerings.value = fetchedOfferings
            }
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    // Tapping anywhere outside the field clears focus, which hides the keyboard;
                    // this does not run the Done clamping.
                    detectTapGestures(onPress = {
                        focusManager.clearFocus()
                    })
                },
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start) {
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
                            OutlinedTextField(
                                value = numberState.value,
                                onValueChange = { newValue ->
                                    val isNumeric = newValue.all { it.isDigit() }

                                    // Check if the new value exceeds three digits
                                    val isOverLimit = newValue.length > 3

                                    val isServiceRunning = isServiceRunning(this@NewSettingsActivity, AppWatcherService::class.java) ||
                                            isServiceRunning(this@NewSettingsActivity, AppWatcherServiceSK::class.java)

                                    if (isServiceRunning) {
                                        showCantChangeUnlockTime.value = true
                                    } else {

                                        // Ensure the new value is either empty or consists solely of digits,
                                        // and not exceeds three digits
                                        if ((newValue.isEmpty() || isNumeric) && !isOverLimit) {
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
                                            // Clamping happens only on Done, not on focus loss, so
                                            // tapping away after typing "3" leaves 3 saved; the 7
                                            // second floor applies only when Done is pressed.
                                            value < 7 -> {
                                                numberState.value = "7"
                                                saveNumberToPreferences(context, 7)
                                                focusManager.clearFocus()
                                                Toast.makeText(this@NewSettingsActivity, "The minimum unlock time is 7 seconds.", Toast.LENGTH_SHORT).show()
                                            }
                                            // Unreachable through typing, since onValueChange
                                            // rejects more than three digits; kept as an upper
                                            // bound in case the text is set some other way.
                                            value > 999 -> {
                                                numberState.value = "999"
                                                saveNumberToPreferences(context, 999)
                                                focusManager.clearFocus()
                                            }
                                            else -> {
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

                    // The button does nothing while hard mode is on, so manual blocking cannot be
                    // set up alongside it.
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
                            fontSize = 20.sp,
                            fontFamily = neueMachinaRegular
                        )
                    }

                    Spacer(Modifier.height(30.dp))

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
                            fontSize = 20.sp,
                            fontFamily = neueMachinaRegular
                        )
                    }

                    Spacer(Modifier.height(50.dp))

                    // Hard Mode
                    Column(
                        modifier = Modifier,
                        horizontalAlignment = Alignment.Start
                    ) {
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


                            // Defaults to true, meaning the overlay path (HardModeServiceC) is
                            // taken unless a preference has explicitly set it to false.
                            val isOverlayServiceEnabled = sharedPreferences.getBoolean("overlayServiceEnabled", true)
                            var switchState by remember { mutableStateOf(hardModeEnabled) }

                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Switch(
                                    checked = switchState,
                                    onCheckedChange = { checked ->
                                        if(switchState == false) {
                                            saveBlockState()
                                        }else{
                                            // Turning hard mode off restarts the manual watcher
                                            // only if it was recorded as active when hard mode was
                                            // turned on.
                                            if(getBlockState()){
                                                startService(Intent(context, AppWatcherService::class.java))
                                            }
                                        }

                                        switchState = checked
                                        saveServiceState(checked)
                                        if (checked) {
                                            // Without the overlay, any running watcher is stopped
                                            // first so only HardModeService reacts to app
                                            // launches; all three branches start it with this app
                                            // marked as unlocked so the settings screen itself is
                                            // not blocked.
                                            if (!isOverlayServiceEnabled) {

                                                if (isManualBlockServiceEnabled) {
                                                    stopService(Intent(this@NewSettingsActivity, AppWatcherService::class.java))

                                                    val intent = Intent(this@NewSettingsActivity, HardModeService::class.java).apply {
                                                        putExtra("unlocked_app", "com.dorlerio")
                                                        putExtra("unlock_state", true)
                                                    }
                                                    startService(intent)
                                                } else {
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

                                                // With the overlay, the manual watcher and
                                                // OverlayService are stopped and HardModeServiceC
                                                // takes over both roles.
                                                if (isManualBlockServiceEnabled) {
                                                    stopService(
                                                        Intent(
                                                            this@NewSettingsActivity,
                                                            AppWatcherService::class.java
                                                        )
                                                    )
                                                }
                                                stopService(
                                                    Intent(
                                                        this@NewSettingsActivity,
                                                        OverlayService::class.java
                                                    )
                                                )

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
                                            // Turning off in overlay mode reverses the swap:
                                            // HardModeServiceC stops and the notification and
                                            // overlay services restart.
                                            if(isOverlayServiceEnabled) {
                                                stopService(Intent(this@NewSettingsActivity, HardModeServiceC::class.java))

                                                val intent = Intent(context, NotificationService::class.java)
                                                context.startService(intent)

                                                startService(
                                                    Intent(
                                                        this@NewSettingsActivity,
                                                        OverlayService::class.java
                                                    )
                                                )
                                            }else{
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
                                Box(modifier = Modifier.size(17.dp))
                            }
                        }



                        MaterialText(
                            "Makes you hold the button and think whenever you open social media.",
                            modifier = Modifier.fillMaxWidth(0.80f),
                            color = Color.White, fontSize = 15.sp,
                            fontFamily = neueMachinaRegular,

                            textAlign = TextAlign.Left)



                    }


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

                    // Keyed on the MutableState object, not its value, so this effect runs only
                    // once per composition lifetime; a pro change later is not picked up here.
                    LaunchedEffect(isProEnabled) {
                        if(isProEnabled.value){
                            isLayoutChange.value = true
                        }
                    }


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
                                Image(
                                    painter = painterResource(id = R.drawable.timer_icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    colorFilter = ColorFilter.tint(Color.White)
                                )
                                Spacer(modifier = Modifier.width(5.dp))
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
                                    Switch(
                                        checked = mirrorSwitchState.value,
                                        onCheckedChange = {
                                            if (ContextCompat.checkSelfPermission(
                                                    this@NewSettingsActivity,
                                                    android.Manifest.permission.CAMERA
                                                ) == PackageManager.PERMISSION_DENIED
                                            ) {
                                                ActivityCompat.requestPermissions(
                                                    this@NewSettingsActivity,
                                                    arrayOf(android.Manifest.permission.CAMERA),
                                                    CAMERA_REQUEST_CODE
                                                )
                                            } else {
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

                                    Image(
                                        painter = painterResource(id = R.drawable.info_icon_final),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(17.dp)
                                            .clickable {
                                                // The info dialogs open only for pro users;
                                                // otherwise the tap is ignored.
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

                                Image(
                                    painter = painterResource(id = R.drawable.closed_icon),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(34.dp),
                                    colorFilter = ColorFilter.tint(Color.White))
                            }

                            Spacer(modifier = Modifier.height(47.dp))


                        }

                        // The paywall covers the pro settings with a translucent box that swallows
                        // taps, so the settings stay visible but unusable until the layout flag
                        // turns true.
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
                                    SlideshowScreen()

                                    Spacer(modifier = Modifier.height(80.dp))
                                }


                                // Second: Purchase Button
                                Column(
                                    modifier = Modifier.align(Alignment.BottomCenter),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {

                                    // Only the first package of the "default" offering is used for
                                    // the price text; before offerings load this is null and
                                    // formatPrice receives null.
                                    val package1 = offerings.value?.getOffering("default")?.availablePackages?.firstOrNull()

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
                                                    // Set as soon as a purchase is started, regardless
                                                    // of whether it completes.
                                                    isAfterPurchase = true
                                                }
                                            }
                                        },
                                        modifier = Modifier
                                            .height(65.dp)
                                            .drawWithContent {
                                                // The neon stroke is drawn after the content so it
                                                // sits on top of the button.
                                                drawContent()
                                                drawNeonStroke(this, 8.dp)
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

                                    // The trial wording is shown only to users with no earlier
                                    // purchase, matching a trial offered once.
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


                    Divider()


                    Spacer(modifier = Modifier.height(35.dp))

                    if(isLayoutChange.value){

                        Spacer(modifier = Modifier.height(2.dp))


                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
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
                        CopyIcon()
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }
        }

        if (showUnlockTimeExplanation.value) {
            ShowUnlockTimeExplanation {
                showUnlockTimeExplanation.value = false
            }
        }

        if (showBlockAppsExplanation.value) {

            ShowBlockedAppsExplanation(onDismissRequest = { showBlockAppsExplanation.value = false })
        }

        if (showMirrorExplanation.value) {
            ShowMirrorExplanation(onDismissRequest = {
                showMirrorExplanation.value = false
            })
        }

        if (showNotificationsExplanation.value) {
            ShowNotificationsExplanation(onDismissRequest = {
                showNotificationsExplanation.value = false
            })
        }

        if (showNotificationPermissionExplanation.value) {
            // Both buttons only close the dialog; confirming does not open any settings screen
            // from here.
            ShowNotificationPermissionExplanation(onConfirm = {

                showNotificationPermissionExplanation.value = false

            }, onDismiss = {
                showNotificationPermissionExplanation.value = false // Close the explanation dialog
            })
        }

        if (showCantChangeUnlockTime.value) {
            ShowCantChangeTimeDialog(onDismiss = {
                showCantChangeUnlockTime.value = false // Close the explanation dialog
            })
        }
    }
}
