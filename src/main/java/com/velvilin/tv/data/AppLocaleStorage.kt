package com.velvilin.tv.data

import android.content.Context

/**
 * The app language chosen in settings, as a BCP-47 tag such as "en" or "hi".
 */
object AppLocaleStorage {
    private const val PREFS_NAME = "velvilin_app_locale"
    private const val KEY_LOCALE_TAG = "locale_tag"

    /**
     * Null, meaning "follow the system", until a tag is saved; a blank tag reads the same way.
     */
    fun load(context: Context): String? {
        return StoredSetting.loadString(context, PREFS_NAME, KEY_LOCALE_TAG)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * A null or blank tag removes the choice, so the app follows the system language again.
     */
    fun save(context: Context, localeTag: String?) {
        StoredSetting.saveString(
            context,
            PREFS_NAME,
            KEY_LOCALE_TAG,
            localeTag?.trim()?.takeIf { it.isNotBlank() }
        )
    }
}
