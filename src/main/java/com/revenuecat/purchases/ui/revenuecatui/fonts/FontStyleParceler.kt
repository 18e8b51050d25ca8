/*
 * Parcels a Compose FontStyle as its single int value: write stores value, and create reads one
 * int back and rebuilds the style.
 */
package com.revenuecat.purchases.ui.revenuecatui.fonts

import android.os.Parcel
import androidx.compose.ui.text.font.FontStyle
import kotlinx.parcelize.Parceler

internal object FontStyleParceler : Parceler<FontStyle> {
    override fun create(parcel: Parcel): FontStyle {
        val value = parcel.readInt()
        return FontStyle(value)
    }

    override fun FontStyle.write(parcel: Parcel, flags: Int) {
        parcel.writeInt(value)
    }
}
