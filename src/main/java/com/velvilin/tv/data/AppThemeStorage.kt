/*
 * Stores the chosen colour theme as its storageValue string in its own preferences file, and reads
 * it back through AppThemeMode.fromStorage.
 */
package com.velvilin.tv.data

import android.content.Context
import com.velvilin.tv.model.AppThemeMode

object AppThemeStorage {
    private const val PREFS_NAME = "velvilin_app_theme"
    private const val KEY_THEME_MODE = "theme_mode"

    /**
     * With nothing saved, fromStorage gives AppThemeMode.DEFAULT_MODE (BLUE_HAZE).
     */
    fun load(context: Context): AppThemeMode {
        return AppThemeMode.fromStorage(StoredSetting.loadString(context, PREFS_NAME, KEY_THEME_MODE))
    }

    /**
     * The string written here is the one load hands to fromStorage, so a storageValue must keep
     * mapping back to the same theme.
     */
    fun save(context: Context, themeMode: AppThemeMode) {
        StoredSetting.saveString(context, PREFS_NAME, KEY_THEME_MODE, themeMode.storageValue)
    }
}
