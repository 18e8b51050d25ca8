/*
 * Runs as a foreground service whose ongoing, silent notification carries one action that starts
 * AppWatcherService. Each start command creates the channel, builds the notification and promotes
 * the service. On Android 12 and later the system can refuse that promotion, and the service then
 * stops itself instead.
 */
package com.dorlerio

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class NotificationService : Service() {
    companion object {
        const val CHANNEL_ID = "NotificationServiceChannel"
        const val NOTIFICATION_ID = 1
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        val notification = createNotification()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // If the promotion is refused, the service stops and returns START_NOT_STICKY so
                // it is not restarted; otherwise START_STICKY asks the system to recreate it after
                // it is killed.
                startForeground(NOTIFICATION_ID, notification)
            } catch (e: ForegroundServiceStartNotAllowedException) {
                stopSelf()
                return START_NOT_STICKY
            }
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        return START_STICKY
    }

    private fun createNotificationChannel() {
        // This runs on every start, but the channel is created only once; later calls with the
        // same id keep the existing sound setting.
        val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Block Button Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            setSound(null, null)
        }

        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(serviceChannel)
    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(
            this,
            AppWatcherService::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Android 12 and later require an explicit mutability flag on PendingIntents.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        val pendingIntent = PendingIntent.getService(
            this,
            0,
            notificationIntent,
            flag
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Don't you want to focus?")
            .setSmallIcon(R.drawable.notifications_logo)
            .addAction(R.drawable.notifications_logo, "BLOCK SOCIAL MEDIA", pendingIntent)
            .setNotificationSilent()
            .setShowWhen(false)
            .setOngoing(true)
            .build()
    }

    /**
     * Binding is not supported, so the service can only be started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
