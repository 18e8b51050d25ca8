/*
 * Shows step 2 of 3 of the setup: a dimmed home-screen preview that takes no input, with a title,
 * an explanation and a grant button drawn on top. The button's handler comes from
 * OPScreenGrantAction, which gets the Xiaomi check, this activity, the context and the showDialog
 * state. That state is shared with the dialog's dismiss, confirm and close handlers. The step
 * never advances from a click. onResume polls Settings.canDrawOverlays and, once it is true,
 * starts the next activity and finishes.
 */
package com.dorlerio.permissions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlerio.R

// Activity that asks for the permission to draw over other apps (step 2/3)
class OverlayPermission : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCustomOnBackPressed()

        setContent {
            OPScreen()
        }
    }

    // on return from the settings screen with the permission granted, move on to the last step
    override fun onResume() {
        super.onResume()
        // This runs on every return to the foreground, including the first resume right after
        // onCreate. A device that already allows overlays therefore leaves this step at once.
        // Xiaomi devices go on to AutostartPermission; all others go to OptimizationPermission.
        if (Settings.canDrawOverlays(this)) {
            val next = if (isXiaomiDevice()) AutostartPermission::class.java else OptimizationPermission::class.java
            startActivity(Intent(this, next))
            finish()
        }
    }

    fun requestOverlayPermission(context: Context) {
        // The package: URI built from the context's package name points the overlay settings
        // screen at this app.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
        context.startActivity(intent)
    }

    // MIUI lists "Display popup window" in its own permission editor; elsewhere the overlay
    // settings are opened instead.
    fun requestPopUpWindowPermission() {
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
        // This is an explicit component in the MIUI security center, with this app's package as an
        // extra. Where no such activity exists, startActivity throws ActivityNotFoundException,
        // and the catch opens the standard overlay settings instead.
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        intent.putExtra("extra_pkgname", packageName)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            requestOverlayPermission(this)
        }
    }

    /**
     * Either field matching is enough, and case is ignored, so "XIAOMI" or "xiaomi" in Build.BRAND
     * also counts.
     */
    private fun isXiaomiDevice(): Boolean =
        Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) || Build.BRAND.equals("Xiaomi", ignoreCase = true)

    // Back goes to the launcher; this step cannot be skipped
    private fun setCustomOnBackPressed() {
        val callback = object : OnBackPressedCallback(true) {
            // The callback is enabled from the start and bound to this activity's lifecycle. It
            // replaces the default back action, so the activity stays alive in the background.
            override fun handleOnBackPressed() {
                val homeIntent = Intent(Intent.ACTION_MAIN)
                homeIntent.addCategory(Intent.CATEGORY_HOME)
                homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(homeIntent)
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    @Composable
    fun OPScreen() {
        val mainFont = FontFamily(Font(R.font.neuemachina_regular))
        val boldFont = FontFamily(Font(R.font.neuemachina_bold))
        val context = LocalContext.current
        // The dialog flag is held in remember, so it survives recomposition but not recreation.
        // Writing it from any of the handlers that receive it shows or hides the AlertDialog
        // below.
        val showDialog = remember { mutableStateOf(false) }

        // The preview is emitted first, so the tinted Box after it is drawn over it.
        HomeScreen(mainFont, boldFont)

        // A 20% black layer over the preview, carrying the step counter, the title and the
        // explanation, each held to 310dp wide.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.2f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    Text(text = "2/3", color = Color.White, fontSize = 27.sp, fontFamily = boldFont)
                }
                Spacer(modifier = Modifier.height(30.dp))
                Text(
                    text = "Display over other apps",
                    modifier = Modifier.width(310.dp),
                    color = Color.White,
                    fontSize = 33.sp,
                    fontFamily = boldFont
                )
                Spacer(modifier = Modifier.height(50.dp))
                Text(
                    text = "This permission allows the app to show the block screen over social media apps.",
                    modifier = Modifier.width(310.dp),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontFamily = mainFont
                )
            }
            // A second column anchored to the bottom centre of the Box. The trailing 100dp spacer
            // lifts the button off the bottom edge.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter),
                horizontalAlignment = Alignment.Start
            ) {
                // OPScreenGrantAction is called during composition and its result becomes the
                // click handler. The Xiaomi check is evaluated again on each recomposition.
                Button(
                    onClick = OPScreenGrantAction(isXiaomiDevice(), this@OverlayPermission, context, showDialog),
                    modifier = Modifier.height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
                ) {
                    OPScreenGiveLabel(boldFont)
                }
                Spacer(modifier = Modifier.height(100.dp))
            }
        }

        // Xiaomi only: asks for the popup-window permissions before anything is requested
        if (showDialog.value) {
            // This is composed only while showDialog is true. The dismiss, confirm and close
            // actions all receive the same state object, which is how any of them can hide the
            // dialog.
            AlertDialog(
                onDismissRequest = OPScreenDismissAction(showDialog),
                confirmButton = {
                    OPScreenGrantButton(showDialog, this@OverlayPermission, OverlayPermissionDialogContent.goToSettingsLabel)
                },
                dismissButton = {
                    OPScreenCloseButton(showDialog, OverlayPermissionDialogContent.cancelLabel)
                },
                text = OverlayPermissionDialogContent.popupPermissionsText
            )
        }
    }

    // drawn behind the OPScreen content as a dimmed preview of the home screen
    @Composable
    fun HomeScreen(mainFont: FontFamily, boldFont: FontFamily) {
        val focusManager = LocalFocusManager.current

        // The tap detector is keyed on Unit, so it is installed once and not restarted on
        // recomposition. It receives the focus manager from LocalFocusManager.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) { detectHomeTaps(focusManager) },
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The fractions are of the height available to the Column. On an 891dp-tall
                // screen, 0.02f gives about 18dp here, and the 0.08f spacer below gives about
                // 71dp.
                Spacer(modifier = Modifier.fillMaxHeight(0.02f))
                // The value is the fixed empty string and the change handler is
                // HomeScreenNoopString, so typed text is never kept and the CustomNotesTip
                // placeholder stays visible.
                OutlinedTextField(
                    value = "",
                    onValueChange = HomeScreenNoopString,
                    modifier = Modifier
                        .fillMaxWidth(0.83f)
                        .height(330.dp)
                        .padding(16.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 17.sp, fontFamily = mainFont, lineHeight = 17.sp),
                    placeholder = { CustomNotesTip(mainFont) },
                    colors = TextFieldDefaults.outlinedTextFieldColors(
                        backgroundColor = Color.Black,
                        cursorColor = Color.White,
                        focusedBorderColor = Color.White.copy(alpha = ContentAlpha.high),
                        unfocusedBorderColor = Color.White.copy(alpha = ContentAlpha.high)
                    ),
                    shape = RectangleShape
                )
                Spacer(modifier = Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = R.drawable.info_icon_final),
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        colorFilter = ColorFilter.tint(Color.Gray)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(text = "DorleRio", color = Color.White, fontSize = 18.sp, fontFamily = boldFont)
                    Spacer(modifier = Modifier.width(6.dp))
                    // checked is the constant true, so the switch always shows its on state
                    // whatever HomeScreenNoopSwitch does.
                    Switch(
                        checked = true,
                        onCheckedChange = HomeScreenNoopSwitch,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Color.White,
                            uncheckedThumbColor = Color.Gray,
                            uncheckedTrackColor = Color.White
                        )
                    )
                }
                Spacer(modifier = Modifier.fillMaxHeight(0.08f))
                // The modifiers apply in order: the 1dp white border is drawn first, then 1dp of
                // padding insets the button, then the height is set. The border therefore frames
                // the black button with a gap.
                Button(
                    onClick = HomeScreenNoopAction,
                    modifier = Modifier
                        .fillMaxWidth(0.75f)
                        .border(1.dp, Color.White)
                        .padding(1.dp)
                        .height(64.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.Black)
                ) {
                    HomeScreenBlockLabel(Color.White, mainFont)
                }
            }

            // covers the preview in 85% black and swallows its taps
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .pointerInput(Unit) { awaitEmptyTaps() }
            )
        }
    }
}
