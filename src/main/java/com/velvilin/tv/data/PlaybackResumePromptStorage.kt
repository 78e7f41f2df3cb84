/*
 * Holds one boolean setting in its own private preferences file, exposed through load and save.
 */
package com.velvilin.tv.data

import android.content.Context

internal object PlaybackResumePromptStorage {
    private const val PREFS_NAME = "velvilin_playback_resume_prompt"
    private const val KEY_ENABLED = "enabled"

    /**
     * An absent key yields true, so the setting starts enabled.
     */
    fun load(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)

    fun save(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
