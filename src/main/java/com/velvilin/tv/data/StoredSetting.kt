package com.velvilin.tv.data

import android.content.Context

/**
 * The one-value settings files of the appearance storages: each storage keeps its own preferences
 * file and key, and the model enum's fromStorage turns the stored string back into a mode.
 */
internal object StoredSetting {
    /**
     * Null when nothing was saved yet, so fromStorage decides the default.
     */
    fun loadString(context: Context, prefsName: String, key: String): String? {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(key, null)
    }

    /**
     * A null value removes the key, so the next load gives null again.
     */
    fun saveString(context: Context, prefsName: String, key: String, value: String?) {
        val editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
        if (value == null) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        editor.apply()
    }
}
