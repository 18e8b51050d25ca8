/*
 * Stores the chosen block screen type under block_screen_type in GlobalState. An absent key reads
 * as QUOTES_PACKAGE_TYPE, and DEFAULT_TYPE is only the fallback when getString returns null.
 */
package com.dorlerio

import android.content.Context
import android.content.SharedPreferences

class BlockScreenType (context: Context) {

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("GlobalState", Context.MODE_PRIVATE)

    val QUOTES_PACKAGE_TYPE = "quotes_package_type"
    val DEFAULT_TYPE = "default_type"
    val MIRROR_TYPE = "mirror_type"

    var blockScreenType: String
        get() = sharedPreferences.getString("block_screen_type", QUOTES_PACKAGE_TYPE) ?: DEFAULT_TYPE
        set(value) = sharedPreferences.edit().putString("block_screen_type", value).apply()
}
