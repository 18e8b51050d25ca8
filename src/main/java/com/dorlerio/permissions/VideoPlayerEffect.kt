/*
 * Serves as a DisposableEffect body: it loads the URI into the VideoView, starts it only if
 * playVideo is true, and returns a VideoViewDisposer that stops playback on disposal.
 */
package com.dorlerio.permissions

import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class VideoPlayerEffect(
    private val videoView: VideoView,
    private val videoUri: Uri,
    private val playVideo: Boolean,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult {
        videoView.setVideoURI(videoUri)
        // If false, the video is loaded but not started.
        if (playVideo) {
            videoView.start()
        }
        // Restart on completion so the video loops
        videoView.setOnCompletionListener { player -> player.start() }
        return VideoViewDisposer(videoView)
    }
}
