/*
 * After boot, on API levels below 34, starts NotificationService and then the blocking services
 * that the saved flags call for. With overlayServiceEnabled (default true) and
 * hardModeServiceEnabled (default false) both set, only HardModeServiceC starts; otherwise each
 * enabled flag starts its own service. For example, overlay on and hard mode off starts
 * OverlayService alone.
 */
package com.dorlerio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dorlerio.hardmode.HardModeService
import com.dorlerio.hardmodewithscrollkiller.HardModeServiceC
import com.dorlerio.scrollkillerfeature.OverlayService

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED && Build.VERSION.SDK_INT < 34) {
            val serviceIntent = Intent(context, NotificationService::class.java)
            context?.startService(serviceIntent)

            // context is nullable here; the block runs only with a non-null one, named it.
            context?.let{
                val sharedPreferences = it.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                val overlayServiceEnabled = sharedPreferences.getBoolean("overlayServiceEnabled", true)
                val hardModeServiceEnabled = sharedPreferences.getBoolean("hardModeServiceEnabled", false)

                val shouldUseHardModeWithDorleRio = overlayServiceEnabled && hardModeServiceEnabled

                if(shouldUseHardModeWithDorleRio){
                    val hardModeCIntent = Intent(context, HardModeServiceC::class.java)
                    // startService throws IllegalStateException when the system refuses a
                    // background start. The failure is ignored, and the next service still gets
                    // its own attempt.
                    try {
                        it.startService(hardModeCIntent)
                    } catch (e: IllegalStateException) {
                        // Service start not allowed
                    }
                }

                // The same condition negated, so exactly one of the two branches runs.
                if(!shouldUseHardModeWithDorleRio){
                    if (hardModeServiceEnabled) {
                        val hardModeIntent = Intent(context, HardModeService::class.java)
                        try {
                            it.startService(hardModeIntent)
                        } catch (e: IllegalStateException) {
                            // Service start not allowed
                        }
                    }

                    if (overlayServiceEnabled) {
                        val overlayIntent = Intent(context, OverlayService::class.java)
                        try {
                            it.startService(overlayIntent)
                        } catch (e: IllegalStateException) {
                            // Service start not allowed
                        }
                    }
                }
            }
        }
    }

}
