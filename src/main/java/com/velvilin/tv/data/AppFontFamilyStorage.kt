/*
 * Stores the chosen font family as its storageValue string in its own preferences file, and reads
 * it back through AppFontFamilyMode.fromStorage.
 */
package com.velvilin.tv.data

import android.content.Context
import com.velvilin.tv.model.AppFontFamilyMode

object AppFontFamilyStorage {
    private const val PREFS_NAME = "velvilin_app_font_family"
    private const val KEY_FONT_FAMILY_MODE = "font_family_mode"

    /**
     * With nothing saved, fromStorage gives INTER.
     */
    fun load(context: Context): AppFontFamilyMode {
        return AppFontFamilyMode.fromStorage(StoredSetting.loadString(context, PREFS_NAME, KEY_FONT_FAMILY_MODE))
    }

    /**
     * The string written here is the one load hands to fromStorage, so a storageValue must keep
     * mapping back to the same mode.
     */
    fun save(context: Context, fontFamilyMode: AppFontFamilyMode) {
        StoredSetting.saveString(context, PREFS_NAME, KEY_FONT_FAMILY_MODE, fontFamilyMode.storageValue)
    }
}
