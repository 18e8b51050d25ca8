/*
 * Checks InfoMessage's URL tests and InfoMessageDisplay against a local HttpServer bound to a free
 * port. Its fixed paths answer with a chosen Content-Type and body mode. The display test counts
 * showings through the "displayCount" preference and closes the message with a double tap.
 */
package com.dorlerio.home

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import com.dorlerio.InfoMessage
import com.dorlerio.InfoMessageDisplay
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InfoMessageTest {
    // a queued dispatcher keeps the composable's coroutines on the test thread after their network checks
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    // path → Content-Type, body length (0: chunked, -1: none)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Per HttpServer's sendResponseHeaders, a length of 10 sends a fixed-length body, 0 a
        // chunked body and -1 no body.
        mapOf("/photo.png" to ("image/png" to 10L), "/chunked.png" to ("image/png" to 0L), "/page" to ("text/html" to 10L),
            "/clip.mp4" to ("video/mp4" to -1L), "/clip2.mp4" to ("video/mp4; codecs=avc1" to -1L)).forEach { (path, answer) ->
            createContext(path) { ex ->
                ex.responseHeaders.add("Content-Type", answer.first)
                // A HEAD request always gets -1, so it receives headers only.
                val length = if (ex.requestMethod == "HEAD") -1L else answer.second
                ex.sendResponseHeaders(200, length)
                // Ten zero bytes go out for both fixed and chunked answers.
                if (length >= 0) ex.responseBody.write(ByteArray(10))
                ex.close()
            }
        }
        start()
    }
    /**
     * Port 0 let the system pick a port; the bound port is read back here.
     */
    private val base = "http://127.0.0.1:${server.address.port}"
    private val count get() = app.getSharedPreferences("info_message_data", Context.MODE_PRIVATE).getInt("displayCount", 0)

    @After fun stop() { server.stop(0); closeAll() }

    @Test fun imageAndVideoChecks() = runBlocking {
        assertTrue(InfoMessage.isImageUrl("$base/photo.png"))
        // Same type as photo.png but chunked, so there is no length, and it is rejected.
        assertFalse(InfoMessage.isImageUrl("$base/chunked.png"))
        assertFalse(InfoMessage.isImageUrl("$base/page"))
        // No context matches this path, so the server answers 404.
        assertFalse(InfoMessage.isImageUrl("$base/missing"))
        assertTrue(InfoMessage.isVideoUrl("$base/clip.mp4"))
        // A Content-Type with parameters is not accepted as video.
        assertFalse(InfoMessage.isVideoUrl("$base/clip2.mp4"))
        assertFalse(InfoMessage.isVideoUrl("$base/photo.png"))
    }

    // each showing is counted, the fifth is the last; a double tap closes it
    @Test fun showingIsCountedCappedAndClosedByDoubleTap() {
        // This is one below the cap of five.
        app.getSharedPreferences("info_message_data", Context.MODE_PRIVATE).edit().putInt("displayCount", 4).commit()
        assertTrue(InfoMessage.shouldDisplayInfoMessage(app))
        var closed = false
        build(ComponentActivity::class.java).get().setContent {
            InfoMessageDisplay(imageUrl = "$base/photo.png", videoUrl = "$base/clip.mp4", context = app, onDispose = { closed = true })
        }
        // Waits up to 5000 ms for the displayed message to store a higher count.
        compose.waitUntil(5000) { count > 4 }
        assertEquals(5, count)
        // At five, no further showing is allowed.
        assertFalse(InfoMessage.shouldDisplayInfoMessage(app))
        // A double tap on the image must call onDispose.
        compose.onNodeWithContentDescription("Image from URL").performTouchInput { doubleClick() }
        assertTrue(closed)
    }
}
