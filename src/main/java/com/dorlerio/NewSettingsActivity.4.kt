package com.dorlerio

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.core.net.toUri
import com.dorlerio.scrollkillerfeature.AppWatcherServiceSK

class NewSettingsActivity : ComponentActivity() {

    /**
     * Must be assigned before any save or get method runs, or the lateinit access throws.
     */
    private lateinit var sharedPreferences: SharedPreferences

    @Composable
    fun ShowMirrorExplanation(onDismiss: () -> Unit) {
        // The font family is built again on every recomposition of the dialog.
        val regularFontFamily = FontFamily(Font(R.font.neuemachina_regular))

        // onDismiss serves both the outside-tap dismissal and the button, so the caller hides the
        // dialog the same way either path.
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
                        close.invoke()
                    }
                ) {
                    Text(text = "Okay", fontFamily = regularFontFamily)
                }
            },
            text = {
                Text(
                    text = buildAnnotatedString {
                        // Only the middle phrase is bold; the outer Text fontFamily applies to the
                        // appended spans that have no style of their own.
                        append("Scroll Killer needs this permission to ")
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
                    // The copy runs on each tap, so repeated taps overwrite the clipboard and show
                    // the toast again.
                    copyTextToClipboard(clipboardManager, context)
                },
            tint = Color.White
        )
    }

    private fun copyTextToClipboard(clipboardManager: ClipboardManager, context: Context) {
        // The address is fixed here, so the clipboard always receives this exact string.
        val email = "contact@mail.example"
        clipboardManager.setText(AnnotatedString(email))
        Toast.makeText(context, "Email address copied.", Toast.LENGTH_SHORT).show()
    }

    private fun saveServiceState(isEnabled: Boolean) {
        // The core-ktx edit helper applies asynchronously by default, so a read straight after may
        // race the disk write but sees the in-memory value.
        sharedPreferences.edit {
            putBoolean("hardModeServiceEnabled", isEnabled)
        }
    }

    private fun saveBlockState() {
        // The block counts as on if either watcher service is running; the stored flag records
        // only this moment, so it goes stale once a service stops later.
        val isBlockRunning = isServiceRunning(this, AppWatcherService::class.java) ||
            isServiceRunning(this, AppWatcherServiceSK::class.java)
        sharedPreferences.edit {
            putBoolean("blockWasOn", isBlockRunning)
        }
    }

    private fun getBlockState(): Boolean {
        // Defaults to false when saveBlockState has never run, so a fresh install reads as the
        // block having been off.
        val getState = sharedPreferences.getBoolean("blockWasOn", false)
        return getState
    }

    private fun openPlaystoreAccount() {
        // ACTION_VIEW on an https link needs an activity that can handle it; with none installed,
        // startActivity throws instead of failing quietly.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "https://play.google.com/store/account/subscriptions?sku=dorlerio.pro&package=com.dorlerio".toUri()
                )
            )
        } catch (_: ActivityNotFoundException) {
            // The toast is the only feedback on failure; nothing is retried.
            Toast.makeText(this, "Can't open the browser", Toast.LENGTH_SHORT).show()
        }
    }
}
