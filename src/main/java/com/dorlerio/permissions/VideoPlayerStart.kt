/*
 * Starts the VideoView when playVideo is true, and otherwise leaves it as it is.
 */
package com.dorlerio.permissions

import android.widget.VideoView
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.startVideoPlayback(videoView: VideoView, playVideo: Boolean) {
    if (playVideo) {
        videoView.start()
    }
}
