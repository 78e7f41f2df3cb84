/*
 * Sets the app-wide locale through AppCompat from a stored or given tag; a null or blank tag sets
 * an empty list, which clears the app-specific locale so the system locale applies.
 */
package com.velvilin.tv

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import com.velvilin.tv.data.AppLocaleStorage

object AppLocaleHelper {
    fun applyStoredAppLocale(context: Context) {
        applyLocaleTag(AppLocaleStorage.load(context))
    }

    fun applyLocaleTag(localeTag: String?) {
        val locales = if (localeTag.isNullOrBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(localeTag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }
}
