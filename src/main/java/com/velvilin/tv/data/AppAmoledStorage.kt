package com.velvilin.tv.data

import android.content.Context

/**
 * The AMOLED switches: a plain black background, and panels drawn opaque black.
 */
object AppAmoledStorage {
    private const val PREFS_NAME = "velvilin_app_amoled"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PURE_BLACK_SURFACES = "pure_black_surfaces"

    data class AmoledSettings(
        val enabled: Boolean,
        val pureBlackSurfaces: Boolean,
    )

    /**
     * Both switches are off until saved. Each is stored on its own, so turning AMOLED off leaves
     * the pure black surfaces choice as it was.
     */
    fun load(context: Context): AmoledSettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return AmoledSettings(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            pureBlackSurfaces = prefs.getBoolean(KEY_PURE_BLACK_SURFACES, false),
        )
    }

    fun saveEnabled(context: Context, enabled: Boolean) {
        saveBoolean(context, KEY_ENABLED, enabled)
    }

    fun savePureBlackSurfaces(context: Context, enabled: Boolean) {
        saveBoolean(context, KEY_PURE_BLACK_SURFACES, enabled)
    }

    private fun saveBoolean(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, value)
            .apply()
    }
}
