/*
 * Shows a screen asking the user to exempt the app from battery optimization, and moves on to
 * MainActivity once that exemption holds. Each onStart installs a back handler that sends the user
 * to the launcher and sets OPScreen as content. Each onResume asks PowerManager whether the
 * exemption holds, so success is detected when the user returns from a system screen.
 * playVideoState links the lifecycle to the UI: onResume sets it true, onPause sets it false, and
 * VideoPlayer plays or pauses the clip from it. Samsung devices get written steps, a video and the
 * full optimization list, while others get a system prompt over a dimmed mock screen.
 */
package com.dorlerio.permissions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.material.ContentAlpha
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.dorlerio.MainActivity
import com.dorlerio.R

// OPTIMIZATION ACTIVITY
class OptimizationPermission : ComponentActivity() {

    /**
     * Held in Compose state so that writes from onResume and onPause recompose OPScreen, which
     * reads .value and passes it into VideoPlayer. It starts false, so nothing plays before the
     * first onResume.
     */
    private val playVideoState = mutableStateOf(false)

    override fun onStart() {
        super.onStart()

        //  Custom onBackPressed callback
        setCustomOnBackPressed()

        // Because setContent runs in onStart rather than once at creation, the whole tree is set
        // again each time onStart runs, for example after the activity was fully covered by a
        // settings screen.
        setContent {
            OPScreen(playVideoState)
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause setting it false, so the clip plays only while the activity is in
        // the foreground.
        playVideoState.value = true

        // onResume runs on first show and again when the user comes back from the system prompt or
        // the settings list, so this is where a granted exemption is noticed. MainActivity is
        // started and this activity finished, so it does not stay in the back stack.
        if (isBatteryOptimizationDisabled(this)) {
            val intent = Intent(this, MainActivity::class.java)
            this.startActivity(intent)
            this.finish()
        }
    }

    override fun onPause() {
        super.onPause()
        playVideoState.value = false
    }

    // VIDEO
    @Composable
    fun VideoPlayer(playVideo: Boolean, modifier: Modifier = Modifier) {
        val context = LocalContext.current
        // remember keeps one VideoView for as long as this composable stays in the composition, so
        // recompositions caused by playVideo changes reuse the same player instead of building a
        // new one.
        val videoView = remember { VideoView(context) }
        // An android.resource URI built from the package name and the numeric id of
        // R.raw.tutorial, which lets VideoView read the clip bundled in the app's raw resources.
        val videoUri = Uri.parse("android.resource://${context.packageName}/${R.raw.tutorial}")

        // Keyed on the remembered view, this runs once when VideoPlayer enters the composition. It
        // loads the URI, sets the MediaPlayer to loop once it is prepared, and starts playback at
        // once if playing is already wanted.
        DisposableEffect(videoView) {
            videoView.setVideoURI(videoUri)
            videoView.setOnPreparedListener { mediaPlayer -> mediaPlayer.isLooping = true }
            if (playVideo) {
                videoView.start()
            }
            // Stops playback when VideoPlayer leaves the composition, for example when setContent
            // replaces the tree, so the player does not keep running unseen.
            onDispose {
                videoView.stopPlayback()
            }
        }

        // Restarts whenever playVideo changes, so the true and false writes from onResume and
        // onPause become start and pause calls on the same view.
        LaunchedEffect(playVideo) {
            if (playVideo) {
                videoView.start()
            } else {
                videoView.pause()
            }
        }

        // The factory hands over the remembered view rather than creating a new one, so the
        // effects above and the view on screen act on one VideoView.
        AndroidView(
            factory = { videoView },
            modifier = modifier.fillMaxSize()
        )
    }

    /**
     * Back neither finishes this activity nor returns to an earlier one. It launches the home
     * screen with a new-task intent and leaves this activity in place underneath.
     */
    private fun setCustomOnBackPressed() {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val homeIntent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(homeIntent)
            }
        }
        // Registered with this activity as lifecycle owner, so the dispatcher uses the callback
        // only while the activity is at least started and drops it when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    // COMPOSABLE
    @Composable
    fun OPScreen(playVideoState: MutableState<Boolean>) {
        // Both font families are rebuilt on each composition of OPScreen. The regular one is used
        // for body text, and the bold one for headings, the step counter and the button labels.
        val neueMachinaFF = FontFamily(Font(R.font.neuemachina_regular))
        val neueMachinaBold = FontFamily(Font(R.font.neuemachina_bold))
        // Build.MANUFACTURER does not change while the app runs, so the same branch is chosen on
        // every composition.
        val isSamsung = isSamsungDevice()

        if (isSamsung) {
            // Samsung layout: the step text, instructions and video fill a padded column, while a
            // separate column pinned to the bottom center of the same Box holds the button, drawn
            // over it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                Spacer(modifier = Modifier.height(30.dp))
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // zIndex(1f) here and on the texts below draws them above siblings that keep
                    // the default zIndex, such as the video box in this column.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .zIndex(1f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = "3/3",
                            color = Color.White,
                            fontSize = 27.sp,
                            fontFamily = neueMachinaBold,
                        )
                    }
                    Spacer(modifier = Modifier.height(10.dp))

                    Text(
                        text = "Disable battery optimization for DorleRio",
                        modifier = Modifier
                            .width(310.dp)
                            .zIndex(1f),
                        color = Color.White,
                        fontSize = 33.sp,
                        fontFamily = neueMachinaBold,
                    )
                    Spacer(modifier = Modifier.height(30.dp))

                    Text(
                        text = "DorleRio has a minimal effect on your battery life. However, battery optimization can sometimes stop apps running in the background.",
                        modifier = Modifier
                            .width(310.dp)
                            .zIndex(1f),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontFamily = neueMachinaFF,
                        // it removes the
                        // automatic ligatures and
                        // contextual alternates in the strings
                        style = TextStyle(
                            fontFeatureSettings = "'liga' 0, 'clig' 0"
                        )
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "By disabling battery optimization for DorleRio, you ensure that our app remains active and fully functional.",
                        modifier = Modifier
                            .width(310.dp)
                            .zIndex(1f),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontFamily = neueMachinaFF,
                        // it removes the
                        // automatic ligatures and
                        // contextual alternates in the strings
                        style = TextStyle(
                            fontFeatureSettings = "'liga' 0, 'clig' 0"
                        )
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        text = "All > Search icon > DorleRio > Turn off",
                        modifier = Modifier
                            .width(310.dp)
                            .zIndex(1f),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontFamily = neueMachinaFF,
                        // it removes the
                        // automatic ligatures and
                        // contextual alternates in the strings
                        style = TextStyle(
                            fontFeatureSettings = "'liga' 0, 'clig' 0"
                        )
                    )
                    // The fixed 400dp Box bounds the video, since VideoPlayer fills all the size
                    // it is given. playVideoState.value is read here, so each lifecycle write
                    // recomposes this call.
                    Box(modifier = Modifier.height(400.dp)) {
                        VideoPlayer(playVideoState.value)
                    }
                }

                // Aligned inside the outer Box rather than the Column, so the button stays at the
                // bottom however much space the text above takes. The trailing 50dp spacer lifts
                // it off the edge.
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Opens the list of all apps rather than a prompt for this one. When the user
                    // comes back, onResume checks whether optimization was turned off.
                    Button(
                        onClick = {
                            openBatteryOptimizationSettings()
                        },
                        modifier = Modifier
                            .height(50.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color.Black
                        )
                    ) {
                        Text(
                            text = "Open settings",
                            fontSize = 17.sp,
                            fontFamily = neueMachinaBold,
                        )
                    }
                    Spacer(modifier = Modifier.height(50.dp))
                }
            }
        } else {
            // HomeScreen is emitted first and the Box below after it, so the Box, with its 20%
            // black wash and the onboarding text, draws on top of the mock screen, which is
            // already dimmed.
            HomeScreen()

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.20f))
            ) {
                Spacer(modifier = Modifier.height(30.dp))
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) { // MAIN COLUMN
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .zIndex(1f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = "3/3",
                            color = Color.White,
                            fontSize = 27.sp,
                            fontFamily = neueMachinaBold,
                        )
                    }

                    Spacer(modifier = Modifier.height(30.dp))

                    Text(
                        text = "Disable battery optimization for DorleRio",
                        modifier = Modifier
                            .width(310.dp)
                            .zIndex(1f),
                        color = Color.White,
                        fontSize = 33.sp,
                        fontFamily = neueMachinaBold,
                    )

                    Spacer(modifier = Modifier.height(50.dp))

                    Text(
                        text = "DorleRio has a minimal effect on your battery life. However, battery optimization can sometimes stop apps running in the background.",
                        modifier = Modifier
                            .width(310.dp)
                            .zIndex(1f),
                        color = Color.White,
                        fontSize = 17.sp,
                        fontFamily = neueMachinaFF,
                        // it removes the
                        // automatic ligatures and
                        // contextual alternates in the strings
                        style = TextStyle(
                            fontFeatureSettings = "'liga' 0, 'clig' 0"
                        )
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "By disabling battery optimization for DorleRio, you ensure that our app remains active and fully functional. ",
                        modifier = Modifier
                            .width(310.dp)
                            .zIndex(1f),
                        color = Color.White,
                        fontSize = 17.sp,
                        fontFamily = neueMachinaFF,
                        // it removes the
                        // automatic ligatures and
                        // contextual alternates in the strings
                        style = TextStyle(
                            fontFeatureSettings = "'liga' 0, 'clig' 0"
                        )
                    )
                }

                // The trailing 100dp spacer places this button higher than the Samsung button,
                // which uses 50dp.
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Passes the activity as the Context. Whatever the user picks in the system
                    // prompt, onResume runs on return and moves on to MainActivity only if the
                    // exemption is now in effect.
                    Button(
                        onClick = { openBatteryOptimizationWindow(this@OptimizationPermission) },
                        modifier = Modifier
                            .height(50.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color.Black
                        )
                    ) {
                        Text(
                            text = "Disable optimization",
                            fontSize = 17.sp,
                            fontFamily = neueMachinaBold,
                        )
                    }
                    Spacer(modifier = Modifier.height(100.dp))
                }
            }
        }
    }

    private fun openBatteryOptimizationWindow(context: Context) {
        val intent = Intent()
        // This action shows a system prompt for the single package named in the data URI, here the
        // literal com.dorlerio, instead of a settings list.
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:com.dorlerio")
        context.startActivity(intent)
    }

    private fun openBatteryOptimizationSettings() {
        // This opens the list for all apps rather than a prompt for this one, so the user has to
        // find DorleRio themselves. The Samsung screen spells out that path for this reason.
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        startActivity(intent)
    }

    private fun isBatteryOptimizationDisabled(context: Context): Boolean {
        // isIgnoringBatteryOptimizations is true when the package is exempt from battery
        // optimization, which is the state this screen asks for.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * The comparison ignores case, so reported values such as Samsung or SAMSUNG both select the
     * Samsung layout.
     */
    private fun isSamsungDevice(): Boolean =
        Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    @Composable
    fun CustomStyledText(mainFont: FontFamily) {
        // This function builds a string with custom styled segments
        val annotatedString = buildAnnotatedString {
            // pop() ends the underline after the word, so the space and arrow appended next are
            // drawn without it.
            pushStyle(SpanStyle(textDecoration = TextDecoration.Underline)) // Underline style
            append("settings")
            pop()
            append(" \u2192")
        }

        Text(
            text = annotatedString,
            color = Color.White,
            fontSize = 20.sp,
            fontFamily = mainFont
        )
    }

    // HOME SCREEN
    @Composable
    fun HomeScreen() {
        val neueMachinaFF = FontFamily(Font(R.font.neuemachina_regular))
        // Captured here so the tap handler on the background can clear focus from the text field.
        val focusManager = LocalFocusManager.current
        val neueMachinaBold = FontFamily(Font(R.font.neuemachina_bold))

        // Full-screen box with background color
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) { // tap to clear focus
                    detectTapGestures(onTap = { focusManager.clearFocus() })
                },
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {

                Spacer(modifier = Modifier.height(6.dp))

                CustomStyledText(neueMachinaFF)

                // fillMaxHeight with a fraction sizes the gap from the height available to it, so
                // the spacing scales with the screen rather than being a fixed dp value. The same
                // holds for the 0.08 spacer further down.
                Spacer(modifier = Modifier.fillMaxHeight(0.02f))

                Box {
                    val customTextStyle = TextStyle(
                        color = Color.White,
                        fontSize = 17.sp,
                        fontFamily = neueMachinaFF,
                        lineHeight = 17.sp
                    )

                    // value is always the empty string and onValueChange ignores input, so the
                    // field always shows its placeholder and never keeps typed text.
                    OutlinedTextField(
                        value = "",
                        onValueChange = { },
                        modifier = Modifier
                            .fillMaxWidth(0.83f)
                            .height(330.dp)
                            .padding(16.dp)
                            .graphicsLayer(alpha = 1.0f),
                        textStyle = customTextStyle,
                        placeholder = {
                            Text(
                                text = "Type here...",
                                color = Color.Gray,
                                fontFamily = neueMachinaFF,
                            )
                        },
                        shape = RectangleShape,
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            backgroundColor = Color.Black,
                            cursorColor = Color.White,
                            focusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                            unfocusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                        ),
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))

                Row(
                    modifier = Modifier ,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.info_icon_final),
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        colorFilter = ColorFilter.tint(Color.Gray)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "DorleRio",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontFamily = neueMachinaBold,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // checked is fixed at true and onCheckedChange does nothing, so the switch
                    // always appears on.
                    Switch(
                        checked = true,
                        onCheckedChange = { },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Color.White,
                            uncheckedThumbColor = Color.Gray,
                            uncheckedTrackColor = Color.White
                        )
                    )
                }

                Spacer(modifier = Modifier.fillMaxHeight(0.08f))

                val customTextColor = Color.White
                // The border is applied first and padding(1.dp) then insets the button inside it,
                // so a white outline shows around a black button. The label sets its own white
                // color because contentColor is black, and onClick does nothing.
                Button(
                    onClick = { },
                    modifier = Modifier
                        .fillMaxWidth(0.75f)
                        .border(width = 1.dp, color = Color.White)
                        .padding(1.dp)
                        .height(64.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Black,
                        contentColor = Color.Black,
                    )
                ) {
                    Text(
                        text = "Save",
                        color = customTextColor,
                        fontSize = 18.sp,
                        fontFamily = neueMachinaFF,
                    )
                }
            }
        }
        // Overlay
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    color = Color.Black.copy(alpha = 0.85f)
                )
                .pointerInput(Unit) {
                    // This full-screen layer, 85% black, is emitted after the content, so it draws
                    // over the mock screen. Taps on it are detected and handled by an empty block.
                    detectTapGestures { }
                }
        )
    }
}
