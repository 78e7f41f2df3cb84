/*
 * Keeps the poster labels toggle in its own private SharedPreferences file.
 */
package com.velvilin.tv.data

import android.content.Context

internal object PosterLabelsStorage {
    private const val PREFS_NAME = "velvilin_poster_labels"
    private const val KEY_POSTER_LABELS_ENABLED = "poster_labels_enabled"

    /**
     * With no stored value the labels count as enabled.
     */
    fun load(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_POSTER_LABELS_ENABLED, true)
    }

    /**
     * apply updates the in-memory value right away and writes to disk in the background.
     */
    fun save(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_POSTER_LABELS_ENABLED, enabled)
            .apply()
    }
}
