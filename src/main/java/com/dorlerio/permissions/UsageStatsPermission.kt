/*
 * Shows the first of three permission steps, asking the user to grant usage access. onCreate
 * registers a back handler and sets the Compose content, where USPScreen draws a dimmed copy of a
 * home screen with explanatory text and a button over it. The button opens the system usage access
 * settings. No result comes back from there, so onResume checks the permission each time the
 * activity resumes and, once it is granted, starts OverlayPermission and finishes. Pressing back
 * records a leave through StatsHandler and sends the user to the launcher instead of closing this
 * step.
 */
package com.dorlerio.permissions

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.Black
import androidx.compose.ui.graphics.Color.Companion.White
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlerio.R
import com.dorlerio.StatsHandler

// Activity that asks for usage stats permission
class UsageStatsPermission : ComponentActivity() {

    // onCreate method. runs when the activity starts
    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass setup must run before the back dispatcher and setContent are used.
        super.onCreate(savedInstanceState)

        // Registered before any content is shown, so back presses are intercepted from the first
        // frame.
        setCustomOnBackPressed()

        // The whole UI comes from USPScreen; no XML layout is involved.
        setContent {
            USPScreen()
        }
    }

    // this activity transfers the user to the next permission necessary
    override fun onResume() {
        // onResume runs both on first start and on return from the settings screen, so access
        // granted while away is detected here.
        super.onResume()
        // When access is missing nothing happens, and the prompt stays until the user grants it or
        // leaves.
        if(hasUsageStatsPermission()) { // if permission is granted..
            // Only this branch moves the flow forward to the next permission step.
            val intent = Intent(this, OverlayPermission::class.java) // ..then move to the next permission activity
            startActivity(intent)
            // Finishing drops this activity from the back stack, so back from OverlayPermission
            // cannot land on an already-granted step.
            finish()
        }
    }

    // function that checks if usage stats permission is granted
    private fun hasUsageStatsPermission(): Boolean {
        // The cast assumes the service exists; the query below depends on it.
        val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val endTime = System.currentTimeMillis()
        // The window is the last 10 seconds, e.g. endTime 1,000,000 gives startTime 990,000; the
        // Int product 10000 is widened to Long in the subtraction.
        val startTime = endTime - 1000 * 10 // 10 seconds
        // A daily-bucket query is used only as a probe: a non-empty list counts as granted access,
        // and a null or empty list counts as no access.
        val stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime)
        return stats != null && stats.isNotEmpty()
    }

    // UsageStatsPermission screen Composable
    @Composable
    fun USPScreen() {
        // fonts
        val mainFont = FontFamily(Font(R.font.neuemachina_regular))
        val boldFont = FontFamily(Font(R.font.neuemachina_bold))

        // makes available the context for actions such as opening the settings
        val context = LocalContext.current

        // HomeScreen is composed first, so the Box that follows is drawn over it and tints it a
        // further 20% black.
        HomeScreen()

        // simply a Box above the HomeScreen composable in order to make it look "opaque"
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.2f)),
            contentAlignment = Alignment.TopStart
        ) {
            // column to make texts appear under each other
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The End arrangement pushes the step counter to the top-right corner.
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Tells the user this is step one of three permission screens.
                    Text(
                        text = "1/3",
                        color = White,
                        fontSize = 27.sp,
                        fontFamily = boldFont,
                    )
                }

                // Fixed gap between the step counter and the heading.
                Spacer(modifier = Modifier.height(30.dp))

                // The feature settings turn off standard and contextual ligatures, so letter pairs
                // in the font render as separate glyphs.
                Text(
                    text = "Access usage statistics",
                    modifier = Modifier.width(310.dp), // controls text wrapping
                    color = White,
                    fontSize = 33.sp,
                    fontFamily = boldFont,
                    style = TextStyle(
                        fontFeatureSettings = "'liga' 0, 'clig' 0"
                    )
                )
                Spacer(modifier = Modifier.height(50.dp))
                // The same 310dp width as the heading keeps the paragraphs wrapping to one column
                // edge.
                Text(
                    text = "This permission allows the app to analyze your scrolling patterns, helping it identify mindless scrolling and promote more efficient use of your time.",
                    modifier = Modifier.width(310.dp),
                    color = White,
                    fontSize = 17.sp,
                    fontFamily = mainFont,
                    style = TextStyle(
                        fontFeatureSettings = "'liga' 0, 'clig' 0"
                    )
                )
                // A small gap groups this privacy note with the paragraph above it.
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "We take your privacy very seriously. Usage data remains offline within your device.",
                    modifier = Modifier.width(310.dp),
                    color = White,
                    fontSize = 17.sp,
                    fontFamily = mainFont,
                    style = TextStyle(
                        fontFeatureSettings = "'liga' 0, 'clig' 0"
                    )
                )
            }
            // A second Column, aligned to the Box's bottom center, places the button independently
            // of the top text column.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // button that leads to permission granting settings
                Button(
                    onClick = { requestUsageStatsPermission(context) },
                    modifier = Modifier.height(50.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = White,
                        contentColor = Black
                    )
                ) {
                    // The label color comes from the button's contentColor, Black, on a white
                    // container.
                    Text(
                        text = "Give permission",
                        fontSize = 23.sp,
                        fontFamily = boldFont
                    )
                }
                // Lifts the button 100dp above the bottom edge of the screen.
                Spacer(modifier = Modifier.height(100.dp))
            }
        }
    }

    // function that handles when the back button is pushed
    private fun setCustomOnBackPressed() {
        // Created enabled, so it handles every back press while the activity's lifecycle lets the
        // dispatcher use it.
        val callback = object : OnBackPressedCallback(true) {
            // The activity is not finished here, so it stays in its task and onResume runs the
            // permission check again when the user comes back.
            override fun handleOnBackPressed() {
                // add the leave counter
                StatsHandler.iterateLeaveCount(this@UsageStatsPermission)
                // finally exit and go to the home screen
                val startMain = Intent(Intent.ACTION_MAIN)
                // ACTION_MAIN with CATEGORY_HOME resolves to the device launcher.
                startMain.addCategory(Intent.CATEGORY_HOME)
                // NEW_TASK lets the launcher start in its own task rather than on top of this one.
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(startMain)
            }
        }
        // Passing the activity as lifecycle owner removes the callback automatically when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun requestUsageStatsPermission(context: Context) { // function that takes the user to the settings screen, where the user can give permission
        // Opens the system list of apps with usage access; the user toggles access there and
        // returns through onResume.
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        context.startActivity(intent)
    }

    // this is a composable that makes text that will render "settings <arrow>" where "settings" is underlined.
    @Composable
    fun CustomStyledText(mainFont: FontFamily) {
        // Not used by USPScreen directly; HomeScreen places it above the notes field.
        Text(
            text = buildAnnotatedString {
                withStyle(
                    style = SpanStyle(
                        textDecoration = TextDecoration.Underline
                    ),
                ) {
                    append("settings") // only "settings" will be underlined
                }
                // Appended outside withStyle, so the space and arrow are not underlined.
                append(" →")
            },
            color = White,
            fontSize = 20.sp,
            fontFamily = mainFont
        )
    }

    // drawn behind the USPScreen content as a dimmed preview of the home screen
    @Composable
    fun HomeScreen() {
        // Rebuilds the same fonts as USPScreen because each composable reads its own locals.
        val mainFont = FontFamily(Font(R.font.neuemachina_regular))
        val context = LocalContext.current
        // Captured so the background tap handler can drop focus from the text field.
        val focusManager = LocalFocusManager.current
        val white = White
        val boldFont = FontFamily(Font(R.font.neuemachina_bold))

        // Main screen
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    // Any tap on the black background that reaches this handler clears focus and
                    // hides the field's cursor.
                    detectTapGestures(onTap = {
                        // Remove focus when tapping outside the OutlinedTextField
                        focusManager.clearFocus()
                    })
                },
            contentAlignment = Alignment.Center
        ) {
            // Column to make textField appear on top of the background Box
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Small top gap before the "settings" link text.
                Spacer(modifier = Modifier.height(6.dp))

                // Composable defined earlier that includes "settings" text underlined
                CustomStyledText(mainFont = mainFont)

                // The gap is a fraction of the height the Column offers, not a fixed dp, so it
                // scales with the screen.
                Spacer(modifier = Modifier.fillMaxHeight(.02f))
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    // The value is pinned to an empty string and edits are discarded, so the field
                    // always shows its placeholder.
                    OutlinedTextField(
                        value = "",
                        onValueChange = { }, // ignored
                        modifier = Modifier
                            .fillMaxWidth(.83f)
                            .height(330.dp)
                            .padding(16.dp)
                            .graphicsLayer(alpha = 1f),
                        readOnly = false,
                        textStyle = TextStyle(
                            color = white,
                            fontSize = 17.sp,
                            fontFamily = mainFont,
                            lineHeight = 17.sp
                        ),
                        placeholder = {
                            Text(
                                text = "Your custom notes\ntip: use this as a to-do list",
                                color = Color.Gray,
                                fontSize = 17.sp,
                                fontFamily = mainFont
                            )
                        },
                        singleLine = false,
                        shape = RectangleShape,
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            backgroundColor = Color.Black,
                            cursorColor = Color.White,
                            focusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                            unfocusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                        )
                    )
                }
                // Separates the notes field from the row with the switch.
                Spacer(modifier = Modifier.height(10.dp))

                // this Row is inside the Column so the texts will be below the TextField, instead of side by side
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null contentDescription marks the icon as decorative for accessibility
                    // services.
                    Image(
                        painter = painterResource(id = R.drawable.info_icon_final),
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        colorFilter = ColorFilter.tint(Color.Gray) // Tint the drawable with gray
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Label that sits next to the switch in this row.
                    Text(
                        text = "DorleRio",
                        color = White,
                        fontSize = 18.sp,
                        fontFamily = boldFont,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // here is the switch
                    val context = LocalContext.current
                    // Hard-coded to checked with a no-op handler, so the switch always appears on.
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

                // Like the earlier gap, this is a fraction of the Column's offered height.
                Spacer(modifier = Modifier.fillMaxHeight(.08f))

                // Button to block social apps
                Button(
                    onClick = { },
                    modifier = Modifier
                        .fillMaxWidth(.75f)
                        .border(1.dp, White)
                        .padding(1.dp)
                        .height(64.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Black,
                        contentColor = Color.Black
                    )
                ) {
                    // The explicit white color overrides the button's Black contentColor, which
                    // would otherwise hide the label on the black container.
                    Text(
                        text = "block social media now",
                        fontSize = 20.sp,
                        color = white,
                        fontFamily = mainFont,
                        textAlign = TextAlign.Start
                    )
                }
            }

            // This box is on top of everything else and fakes the "darker" degree of the background for the HomeScreen
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .pointerInput(Unit) {
                        // do nothing
                    }
            )
        }
    }
}
