/*
 * Sets up app-wide locale handling and a default font when the process starts. The supported
 * locales are Arabic (Iraq) and English (US), and the locale library is told again whenever the
 * device configuration changes.
 */
package com.pellelix.islamic

import android.content.res.Configuration

import androidx.multidex.MultiDexApplication

import com.franmontiel.localechanger.LocaleChanger

import java.util.Locale

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class PellelixApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // Hands the locale library the application context and the supported list, so locale
        // switching is limited to these two entries.
        LocaleChanger.initialize(getApplicationContext(), SUPPORTED_LOCALES)
        CalligraphyConfig.initDefault(
            CalligraphyConfig.Builder()
                .setDefaultFontPath("Fonts/ArabicUIText_0.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the library apply its chosen locale again after a configuration change.
        LocaleChanger.onConfigurationChanged()
    }

    companion object {

        val SUPPORTED_LOCALES = listOf(Locale("ar", "IQ"), Locale("en", "US"))
    }

}
