/*
 * Stores whether the radio section is shown, in its own private preferences file.
 */
package com.velvilin.tv.data

import android.content.Context

internal object RadioVisibilityStorage {
    private const val PREFS_NAME = "velvilin_radio_visibility"
    private const val KEY_SHOW_RADIO = "show_radio"

    /**
     * Returns true until save has stored a value, so radio is shown by default.
     */
    fun load(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHOW_RADIO, true)
    }

    fun save(context: Context, showRadio: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_RADIO, showRadio)
            .apply()
    }
}
