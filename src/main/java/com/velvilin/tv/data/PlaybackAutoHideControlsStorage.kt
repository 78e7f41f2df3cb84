/*
 * Persists one flag for auto-hiding playback controls in its own private preferences file; load
 * returns true when nothing is saved, and save writes asynchronously with apply.
 */
package com.velvilin.tv.data

import android.content.Context

object PlaybackAutoHideControlsStorage {
    private const val PREFS_NAME = "velvilin_playback_auto_hide_controls"
    private const val KEY_ENABLED = "enabled"

    fun load(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)
    }

    fun save(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
