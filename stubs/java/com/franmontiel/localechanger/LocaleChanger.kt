// Stand-in for the LocaleChanger library (com.franmontiel.localechanger), which the registry doesn't
// serve: keeps the supported locales, picks the system's one when it is supported (else the first)
// and applies it to the application and to each context it wraps.
package com.franmontiel.localechanger

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import java.util.Locale

object LocaleChanger {
    private var context: Context? = null
    private var chosen: Locale? = null

    fun initialize(context: Context, supportedLocales: List<Locale>) {
        val system = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
        chosen = supportedLocales.firstOrNull { it == system }
            ?: supportedLocales.firstOrNull { it.language == system?.language }
            ?: supportedLocales.first()
        this.context = context
        onConfigurationChanged()
    }

    /** Applies the locale again, after a system change has put the system's back. */
    @Suppress("DEPRECATION")
    fun onConfigurationChanged() {
        val resources = context?.resources ?: return
        Locale.setDefault(chosen!!)
        resources.updateConfiguration(configure(resources.configuration), resources.displayMetrics)
    }

    fun configureBaseContext(context: Context): Context =
        if (chosen == null) context else context.createConfigurationContext(configure(context.resources.configuration))

    private fun configure(configuration: Configuration) = Configuration(configuration).apply { setLocale(chosen) }
}
