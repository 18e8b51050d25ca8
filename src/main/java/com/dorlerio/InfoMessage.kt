/*
 * Shows a full-screen overlay with an image or, failing that, an MP4 video, and keeps a display
 * counter in private shared preferences. shouldDisplayInfoMessage and incrementCount read and bump
 * that counter, while isImageUrl and isVideoUrl probe the URLs over HTTP on the IO dispatcher.
 * InfoMessageDisplay runs the image probe first and tries the video only when the image probe
 * fails. It then bumps the counter and draws the passing media over a dimmed backdrop that a
 * double tap closes through onDispose.
 */
package com.dorlerio

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object InfoMessage {
    /**
     * A missing key counts as zero, so stored counts 0 to 4 give true and 5 or more give false.
     */
    fun shouldDisplayInfoMessage(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val infoCount = sharedPreferences.getInt(COUNT_KEY, 0)

        return infoCount < 5
    }

    /**
     * Reads the counter, defaulting to 0, and stores one more; apply updates the in-memory value
     * at once and writes to disk in the background.
     */
    fun incrementCount(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentCount = sharedPreferences.getInt(COUNT_KEY, 0)

        sharedPreferences.edit()
            .putInt(COUNT_KEY, currentCount + 1)
            .apply()
    }

    /**
     * Issues a real GET and returns true only if the content type starts with image/ and the
     * declared length is 1 to 5242880 bytes (5 MiB); an unknown length, reported as -1, fails the
     * check.
     */
    suspend fun isImageUrl(url: String): Boolean {
        return withContext(Dispatchers.IO) {
            var isImage = false
            var connection: HttpURLConnection? = null

            // A malformed URL, a non-HTTP connection failing the cast, a timeout after five
            // seconds or a null content type all throw in here and leave the result false.
            try {
                val obj = URL(url)
                connection = obj.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "GET"
                connection.doInput = true
                connection.connect()

                val contentType = connection.contentType
                val contentLength = connection.contentLength

                val isImageType = contentType.startsWith("image/")
                val isImageSize = contentLength in 1..5242880

                isImage = isImageType && isImageSize
            } catch (e: Exception) {
                // Do nothing
            } finally {
                // The null check covers failures that happen before connection is assigned.
                connection?.disconnect()
            }

            isImage
        }
    }

    /**
     * Fetches headers only and needs the content type to equal video/mp4 exactly, so appended
     * parameters or other video types give false.
     */
    suspend fun isVideoUrl(url: String): Boolean {
        return withContext(Dispatchers.IO) {
            var isVideo = false
            var connection: HttpURLConnection? = null
            try {
                val urlObj = URL(url)
                connection = urlObj.openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()

                val mimeType = connection.contentType
                isVideo = mimeType == "video/mp4"
            } catch (e: Exception) {
                // Do nothing
            } finally {
                connection?.disconnect()
            }
            isVideo
        }
    }
}

private const val VIDEO_URL =
    "https://media-host.example/wp-content/uploads/2024/07/Test-video4.mp4"

private const val IMAGE_URL =
    "https://media-host.example/wp-content/uploads/2024/07/Test-foto4.jpg"

private const val PREFS_NAME = "info_message_data"
private const val COUNT_KEY = "displayCount"

// Function to display the image or video
@Composable
fun InfoMessageDisplay(
    imageUrl: String = IMAGE_URL,
    videoUrl: String = VIDEO_URL,
    context: Context,
    onDispose: () -> Unit
) {
    var showVideo by remember { mutableStateOf(false) }
    var showImage by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so the probes run once each time this enters the composition, and not when
    // the URLs change.
    LaunchedEffect(Unit) {
        coroutineScope.launch {
            showImage = InfoMessage.isImageUrl(imageUrl)
            // Only look for a video when no image is available
            if (!showImage) {
                showVideo = InfoMessage.isVideoUrl(videoUrl)
            }
        }
    }

    if (showImage || showVideo) {

        InfoMessage.incrementCount(context)

        // Fills the screen with 74% black, and only a double tap calls onDispose.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.74f)) // Semi-transparent background
                .pointerInput(Unit) { detectTapGestures(onDoubleTap = { onDispose() }) },
            contentAlignment = Alignment.Center // Center the content
        ) {
            if (showImage) {
                ImageFromUrl(imageUrl)
            } else if (showVideo) {
                VideoPlayer(videoUrl)
            }
        }
    }
}

@Composable
fun ImageFromUrl(url: String) {
    // Fit shows the whole picture within 80% of the box, without cropping.
    AsyncImage(
        model = url,
        contentDescription = "Image from URL",
        modifier = Modifier.fillMaxSize(0.8f),
        contentScale = ContentScale.Fit
    )
}

// Composable function to display video
@Composable
fun VideoPlayer(url: String) {

    val context = LocalContext.current
    // Built and prepared once, and it starts playing when ready; remember has no key, so a new url
    // does not change the media.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            val mediaItem = MediaItem.fromUri(url)
            setMediaItem(mediaItem)
            prepare()
            playWhenReady = true
        }
    }

    AndroidView(
        modifier = Modifier
            .background(Color.Black)
            .fillMaxWidth(0.75f), // Occupy 75% of the screen width
        factory = { context ->
            // Create a PlayerView and set the ExoPlayer instance
            PlayerView(context).apply {
                this.player = exoPlayer
            }
        }
    )

    // Cleanup the player when the composable is removed from the composition tree
    DisposableEffect(Unit) {
        onDispose {
            // Without this release the player would keep its decoder and playback going after the
            // overlay leaves.
            exoPlayer.release()
        }
    }
}
