package com.dorlerio.permissions

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity

// Android 13+ first launch: asks for POST_NOTIFICATIONS, then hands back to MainActivity, which
// opens IntroductionScreen on resume.
class NotificationsPermission : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    // granted or not, the app works without notifications
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        finish()
    }
}
