/*
 * Keeps a single on/off flag in its own private SharedPreferences file, read by load and written
 * by save.
 */
package com.velvilin.tv.data

import android.content.Context

internal object PlaybackAutoNextEpisodeStorage {
    private const val PREFS_NAME = "velvilin_playback_auto_next_episode"
    private const val KEY_ENABLED = "enabled"

    /**
     * Returns true when nothing has been saved yet, so the feature starts enabled.
     */
    fun load(context: Context): Boolean {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)
    }

    fun save(context: Context, enabled: Boolean) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
