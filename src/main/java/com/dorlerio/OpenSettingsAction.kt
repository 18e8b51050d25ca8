/*
 * Callable object that opens NewSettingsActivity through an explicit Intent started from the given
 * context.
 */
package com.dorlerio

import android.content.Context
import android.content.Intent

class OpenSettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        val intent = Intent(context, NewSettingsActivity::class.java)
        context.startActivity(intent)
    }
}
