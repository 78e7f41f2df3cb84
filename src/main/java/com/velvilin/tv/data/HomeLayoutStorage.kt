/*
 * Stores the chosen home layout as its storageValue string in its own preferences file, and reads
 * it back through HomeLayoutMode.fromStorage.
 */
package com.velvilin.tv.data

import android.content.Context
import com.velvilin.tv.model.HomeLayoutMode

object HomeLayoutStorage {
    private const val PREFS_NAME = "velvilin_home_layout"
    private const val KEY_HOME_LAYOUT_MODE = "home_layout_mode"

    /**
     * With nothing saved, fromStorage gives CLASSIC.
     */
    fun load(context: Context): HomeLayoutMode {
        return HomeLayoutMode.fromStorage(StoredSetting.loadString(context, PREFS_NAME, KEY_HOME_LAYOUT_MODE))
    }

    /**
     * The string written here is the one load hands to fromStorage, so a storageValue must keep
     * mapping back to the same layout.
     */
    fun save(context: Context, layoutMode: HomeLayoutMode) {
        StoredSetting.saveString(context, PREFS_NAME, KEY_HOME_LAYOUT_MODE, layoutMode.storageValue)
    }
}
