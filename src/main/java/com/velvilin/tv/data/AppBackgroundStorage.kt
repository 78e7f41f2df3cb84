package com.velvilin.tv.data

import android.content.Context
import com.velvilin.tv.model.AppBackgroundMode

object AppBackgroundStorage {
    private const val PREFS_NAME = "velvilin_app_background"
    private const val KEY_BACKGROUND_MODE = "background_mode"

    /**
     * With nothing saved, fromStorage gives AppBackgroundMode.INSTALL_DEFAULT (an image); only a
     * saved DEFAULT gives the plain background.
     */
    fun load(context: Context): AppBackgroundMode {
        return AppBackgroundMode.fromStorage(
            StoredSetting.loadString(context, PREFS_NAME, KEY_BACKGROUND_MODE)
        )
    }

    fun save(context: Context, backgroundMode: AppBackgroundMode) {
        StoredSetting.saveString(context, PREFS_NAME, KEY_BACKGROUND_MODE, backgroundMode.storageValue)
    }
}
