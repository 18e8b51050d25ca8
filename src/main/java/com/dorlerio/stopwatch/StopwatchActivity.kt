/*
 * Measures time away from the phone with two saved values: startTime, which is null while stopped,
 * and elapsed, the last measured span. The button toggles between the two states. An effect keyed
 * on startTime refreshes elapsed once a second while running, and formatTime renders it.
 */
package com.dorlerio.stopwatch

import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlerio.R
import kotlinx.coroutines.delay

/**
 * Phone-free timer: counts the time from Start to Stop, spent away from the phone.
 */
class StopwatchActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { StopwatchScreen() }
    }

    @Composable
    fun StopwatchScreen() {
        val neueMachinaRegular = FontFamily(Font(R.font.neuemachina_regular))
        // rememberSaveable keeps both values through rotation and activity recreation. A non-null
        // startTime is what marks the timer as running.
        var startTime by rememberSaveable { mutableStateOf<Long?>(null) }
        var elapsed by rememberSaveable { mutableStateOf(0L) }

        // elapsedRealtime keeps counting while the screen is off, so the time away is measured
        // even when no frame is drawn.
        LaunchedEffect(startTime) {
            // Changing startTime cancels this coroutine and starts a new one. Setting it to null
            // therefore stops the loop, and setting it to a start time starts a fresh one.
            while (startTime != null) {
                elapsed = SystemClock.elapsedRealtime() - startTime!!
                delay(1000)
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(formatTime(elapsed), color = Color.White, fontSize = 48.sp, fontFamily = neueMachinaRegular)
            Spacer(Modifier.height(20.dp))
            Text(
                "Put the phone away. Stop the timer when you are back.",
                modifier = Modifier.fillMaxWidth(0.8f),
                color = Color.White, fontSize = 15.sp, fontFamily = neueMachinaRegular,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(30.dp))
            Button(
                onClick = {
                    if (startTime == null) {
                        // elapsed is cleared on Start, so the display drops to 00:00:00 instead of
                        // keeping the previous run.
                        elapsed = 0L
                        startTime = SystemClock.elapsedRealtime()
                    } else {
                        // The loop only updates elapsed once a second, so Stop computes the exact
                        // final span itself before clearing startTime.
                        elapsed = SystemClock.elapsedRealtime() - startTime!!
                        startTime = null
                    }
                },
                modifier = Modifier.border(1.dp, Color.White),
                colors = ButtonDefaults.outlinedButtonColors(backgroundColor = Color.Black, contentColor = Color.White)
            ) {
                Text(if (startTime == null) "Start" else "Stop", fontSize = 20.sp, fontFamily = neueMachinaRegular)
            }
        }
    }

    /**
     * Hours are not wrapped, and each field is zero-padded to two digits. For example, 3_725_000
     * ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05".
     */
    private fun formatTime(millis: Long): String =
        "%02d:%02d:%02d".format(millis / 3_600_000, millis / 60_000 % 60, millis / 1000 % 60)
}
