/*
 * Returns the same VideoView it was built with on every call; the Context passed in is ignored.
 */
package com.dorlerio.permissions

import android.content.Context
import android.widget.VideoView

class VideoViewFactory(
    private val videoView: VideoView,
) : (Context) -> VideoView {

    override fun invoke(context: Context): VideoView = videoView
}
