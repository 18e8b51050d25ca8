package com.dorlerio

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object InfoMessage {
    fun shouldDisplayInfoMessage(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("info_message_data", Context.MODE_PRIVATE)
        val infoCount = sharedPreferences.getInt("displayCount", 0)

        // Caps the message at five showings; the count is raised only by incrementCount, never
        // here.
        return infoCount < 5
    }

    fun incrementCount(context: Context) {
        val sharedPreferences = context.getSharedPreferences("info_message_data", Context.MODE_PRIVATE)
        // Read-then-write is not atomic, so two concurrent calls can both write the same value.
        val currentCount = sharedPreferences.getInt("displayCount", 0)

        sharedPreferences.edit()
            .putInt("displayCount", currentCount + 1)
            .apply()
    }

    suspend fun isImageUrl(url: String): Boolean {
        return withContext(Dispatchers.IO) {
            var isImage = false
            var connection: HttpURLConnection? = null

            try {
                val obj = URL(url)
                connection = obj.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                // A full GET is sent, but only headers are read; the body is never consumed before
                // disconnect.
                connection.requestMethod = "GET"
                connection.doInput = true
                connection.connect()

                val contentType = connection.contentType
                val contentLength = connection.contentLength

                // contentType is null when the server sends no Content-Type; the resulting
                // exception is caught and the answer stays false.
                val isImageType = contentType.startsWith("image/")
                // A missing or chunked length reads as -1 and fails this range, so only bodies of
                // 1 byte to 5 MiB (5 * 1024 * 1024) count as images.
                val isImageSize = contentLength in 1..5242880

                isImage = isImageType && isImageSize
            } catch (e: Exception) {
                // Do nothing
            } finally {
                connection?.disconnect()
            }

            isImage
        }
    }

    suspend fun isVideoUrl(url: String): Boolean {
        return withContext(Dispatchers.IO) {
            var isVideo = false
            try {
                val urlObj = URL(url)
                val connection = urlObj.openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()

                val mimeType = connection.contentType
                // Exact match only: "video/mp4; charset=..." or any other video type returns
                // false.
                isVideo = mimeType == "video/mp4"

                // Reached only on success; if connect() throws, this connection is not
                // disconnected.
                connection.disconnect()
            } catch (e: Exception) {
                // Do nothing
            }
            isVideo
        }
    }
}
