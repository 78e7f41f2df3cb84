/*
 * Stores one boolean setting in a dedicated private SharedPreferences file that load reads and
 * save overwrites.
 */
package com.velvilin.tv.data

import android.content.Context

internal object PlaybackClockStorage {
    private const val PREFS_NAME = "velvilin_playback_clock"
    private const val KEY_ENABLED = "enabled"

    fun load(context: Context): Boolean {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)
    }

    /**
     * apply updates memory at once and writes to disk later, so an immediate load already sees the
     * new value.
     */
    fun save(context: Context, enabled: Boolean) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
