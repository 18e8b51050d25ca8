/*
 * Runs a two-image introduction from a single remembered page index. The bottom button moves the
 * index through the image list. On the last image it saves the end of the introduction and
 * replaces this screen with MainActivity. Back is intercepted, so it leaves to the launcher
 * instead of closing the screen.
 */
package com.dorlerio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shown on the first launch (and on Android 13+ until it is gone through); clears the flags that
// make MainActivity open it.
class IntroductionScreen : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back callback is registered before setContent. Because it is added with this
        // activity as lifecycle owner and starts enabled, it takes every back press while the
        // screen is started, so Back never pops this activity.
        setCustomOnBackPressed()
        setContent {
            IntroScreen()
        }
    }

    @Composable
    fun IntroScreen() {
        val boldFont = FontFamily(Font(R.font.neuemachina_bold))
        // Index into images. remember keeps it across recompositions but not across activity
        // recreation. Every read of page.value below subscribes the UI, so one increment swaps the
        // picture and the button label together.
        val page = remember { mutableStateOf(0) }
        val images = listOf(R.drawable.introductionscreen, R.drawable.introduction_screen2)

        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            Image(
                painter = painterResource(id = images[page.value]),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // With two images the last index is 1. On page 0 the label reads Next and a click
            // moves to page 1. On page 1 the label reads Start and the click ends the introduction
            // instead of incrementing.
            Button(
                onClick = { if (page.value < images.size - 1) page.value++ else finishIntroduction() },
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 100.dp).height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
            ) {
                Text(text = if (page.value < images.size - 1) "Next" else "Start", fontSize = 23.sp, fontFamily = boldFont)
            }
        }
    }

    private fun finishIntroduction() {
        // Both flags go through one editor. apply() writes asynchronously, and MainActivity is
        // started right after. finish() then removes this screen, so returning from MainActivity
        // does not come back to the introduction.
        getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().apply {
            putBoolean("isFirstLaunch", false)
            putBoolean("showIntroForNewerAndroid", false)
            apply()
        }
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    // Back goes to the launcher, as on the permission screens
    private fun setCustomOnBackPressed() {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The home intent with NEW_TASK brings up the launcher. This activity is not
                // finished, only sent to the background.
                val homeIntent = Intent(Intent.ACTION_MAIN)
                homeIntent.addCategory(Intent.CATEGORY_HOME)
                homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(homeIntent)
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }
}
