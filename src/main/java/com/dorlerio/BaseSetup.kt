package com.dorlerio

import android.content.Context

/**
 * Seeds the blocked-app set with a fixed list of package names.
 */
class BaseSetup {

    private val appPackageList = listOf(
        "com.instagram.android",
        "com.google.android.youtube",
        "com.facebook.katana",
        "com.facebook.lite",
        "com.twitter.android",
        "com.snapchat.android",
        "com.zhiliaoapp.musically",
        "com.ss.android.ugc.trill",
        "com.instagram.barcelona",
        "com.kwai.video",
        "com.reddit.frontpage",
    )

    /**
     * Merges with existing selections instead of replacing them; duplicates collapse because the
     * result is a set.
     */
    fun setDefaultAppBlocks(context: Context) {
        val sharedPreferences = context.getSharedPreferences("checkbox_states", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // Retrieve the existing set of selected apps or initialize a new set
        val existingSelectedApps = sharedPreferences.getStringSet("checked_apps", emptySet())?.toMutableSet() ?: mutableSetOf()

        // Add the new package names to the existing set
        existingSelectedApps.addAll(appPackageList)

        // Save the updated set back to SharedPreferences
        editor.putStringSet("checked_apps", existingSelectedApps)
        editor.apply()
    }
}
