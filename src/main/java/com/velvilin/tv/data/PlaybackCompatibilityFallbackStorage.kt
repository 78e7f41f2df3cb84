/*
 * Persists one enabled flag in a private preferences file; load defaults to true, so the flag is
 * on until save stores false.
 */
package com.velvilin.tv.data

import android.content.Context

internal object PlaybackCompatibilityFallbackStorage {
    private const val PREFS_NAME = "velvilin_playback_compatibility_fallback"
    private const val KEY_ENABLED = "enabled"

    fun load(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)
    }

    /**
     * Writes asynchronously through apply, so no success or failure is reported.
     */
    fun save(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
