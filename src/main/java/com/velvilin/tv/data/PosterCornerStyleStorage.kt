/*
 * Saves the poster corner style as its storageValue string in a private preferences file and turns
 * it back into a mode through PosterCornerStyleMode.fromStorage.
 */
package com.velvilin.tv.data

import android.content.Context
import com.velvilin.tv.model.PosterCornerStyleMode

object PosterCornerStyleStorage {
    private const val PREFS_NAME = "velvilin_poster_corner_style"
    private const val KEY_CORNER_STYLE = "corner_style"

    fun load(context: Context): PosterCornerStyleMode {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing entry passes null to fromStorage, whose result then serves as the mode.
        return PosterCornerStyleMode.fromStorage(prefs.getString(KEY_CORNER_STYLE, null))
    }

    fun save(context: Context, mode: PosterCornerStyleMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CORNER_STYLE, mode.storageValue)
            .apply()
    }
}
