/*
 * Stores the chosen transparency level as its storageValue string in its own preferences file, and
 * reads it back through AppTransparencyMode.fromStorage.
 */
package com.velvilin.tv.data

import android.content.Context
import com.velvilin.tv.model.AppTransparencyMode

object AppTransparencyStorage {
    private const val PREFS_NAME = "velvilin_app_transparency"
    private const val KEY_TRANSPARENCY_MODE = "transparency_mode"

    /**
     * With nothing saved, fromStorage gives BALANCED.
     */
    fun load(context: Context): AppTransparencyMode {
        return AppTransparencyMode.fromStorage(StoredSetting.loadString(context, PREFS_NAME, KEY_TRANSPARENCY_MODE))
    }

    /**
     * The string written here is the one load hands to fromStorage, so a storageValue must keep
     * mapping back to the same transparency mode.
     */
    fun save(context: Context, transparencyMode: AppTransparencyMode) {
        StoredSetting.saveString(context, PREFS_NAME, KEY_TRANSPARENCY_MODE, transparencyMode.storageValue)
    }
}
