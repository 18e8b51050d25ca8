/*
 * Cleanup returned by VideoPlayerEffect: it detaches the completion listener, then stops playback
 * of the VideoView.
 */
package com.dorlerio.permissions

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult

class VideoViewDisposer(
    private val videoView: VideoView,
) : DisposableEffectResult {

    override fun dispose() {
        videoView.setOnCompletionListener(null)
        videoView.stopPlayback()
    }
}
