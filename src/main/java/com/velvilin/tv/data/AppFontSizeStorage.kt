/*
 * Stores the chosen font size as its storageValue string in its own preferences file, and reads it
 * back through AppFontSizeMode.fromStorage.
 */
package com.velvilin.tv.data

import android.content.Context
import com.velvilin.tv.model.AppFontSizeMode

object AppFontSizeStorage {
    private const val PREFS_NAME = "velvilin_app_font_size"
    private const val KEY_FONT_SIZE_MODE = "font_size_mode"

    /**
     * With nothing saved, fromStorage gives STANDARD, whose multiplier 1.00 leaves sizes unchanged.
     */
    fun load(context: Context): AppFontSizeMode {
        return AppFontSizeMode.fromStorage(StoredSetting.loadString(context, PREFS_NAME, KEY_FONT_SIZE_MODE))
    }

    /**
     * The string written here is the one load hands to fromStorage, so a storageValue must keep
     * mapping back to the same size mode.
     */
    fun save(context: Context, fontSizeMode: AppFontSizeMode) {
        StoredSetting.saveString(context, PREFS_NAME, KEY_FONT_SIZE_MODE, fontSizeMode.storageValue)
    }
}
