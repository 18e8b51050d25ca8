/*
 * Decides whether to show a friendly warning: true unless the country of the device's first locale
 * is in the listed codes.
 */
package com.dorlerio

import android.content.Context
import java.util.Locale

class CountryUtils(private val context: Context) {

    fun shouldDisplayFriendlyWarning(): Boolean {
        val countryCodes = listOf(
            "IS", "AT", "CA", "LU", "DE", "DK", "FR",
            "SK", "SI", "PL", "ES", "SZ", "LI", "AU",
            "GB", "BE", "LT", "NO", "PT", "NL", "HU",
            "CH", "CZ", "SE", "HR", "LV", "US", "CY",
            "IE", "IT", "MT", "NZ"
        )
        val deviceCountry = getDeviceCountryCode()
        return deviceCountry !in countryCodes
    }

    private fun getDeviceCountryCode(): String {
        val locale = context.resources.configuration.locales[0]
        // Upper-cased before the lookup. A locale without a region gives an empty code, which is
        // not listed, so the warning shows.
        return locale.country.uppercase(Locale.getDefault())
    }
}
