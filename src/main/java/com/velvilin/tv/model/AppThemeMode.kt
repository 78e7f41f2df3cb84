/*
 * Ties each theme choice to a storage key and three style resources: one for activities, one for
 * the launch screen and one for dialogs. fromStorage trims and lowercases the saved text, maps
 * current keys, colour-name aliases and spellings without underscores through a when, and
 * otherwise falls back to BLUE_HAZE.
 */
package com.velvilin.tv.model

import androidx.annotation.StyleRes
import com.velvilin.tv.R

/**
 * Entry names do not always match their styles. FIRE_TV_NATIVE_DARK uses the Ocean styles,
 * CINEMATIC_PLAYER the Amber styles and SIMPLE_BOTTOM the Violet styles. fromStorage maps "ocean",
 * "amber" and "violet" to these same three entries.
 */
enum class AppThemeMode(
    val storageValue: String,
    @StyleRes val activityThemeResId: Int,
    @StyleRes val launchThemeResId: Int,
    @StyleRes val dialogThemeResId: Int
) {
    /**
     * Stored "fire_tv_native_dark" or "ocean" resolves here.
     */
    FIRE_TV_NATIVE_DARK(
        storageValue = "fire_tv_native_dark",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_Ocean,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_Ocean_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_Ocean_Dialog
    ),
    /**
     * Stored "cinematic_player" or "amber" resolves here.
     */
    CINEMATIC_PLAYER(
        storageValue = "cinematic_player",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_Amber,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_Amber_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_Amber_Dialog
    ),
    /**
     * Stored "simple_bottom" or "violet" resolves here.
     */
    SIMPLE_BOTTOM(
        storageValue = "simple_bottom",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_Violet,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_Violet_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_Violet_Dialog
    ),
    WHITE(
        storageValue = "white",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_White,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_White_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_White_Dialog
    ),
    CRIMSON(
        storageValue = "crimson",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_Crimson,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_Crimson_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_Crimson_Dialog
    ),
    EMERALD(
        storageValue = "emerald",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_Emerald,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_Emerald_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_Emerald_Dialog
    ),
    ROSE(
        storageValue = "rose",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_Rose,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_Rose_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_Rose_Dialog
    ),
    PERFORMANCE(
        storageValue = "performance",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_Performance,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_Performance_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_Performance_Dialog
    ),
    ICE(
        storageValue = "ice",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_Ice,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_Ice_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_Ice_Dialog
    ),
    /**
     * This is DEFAULT_MODE, the result for empty, whitespace-only and unmatched values.
     */
    BLUE_HAZE(
        storageValue = "blue_haze",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_BlueHaze,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_BlueHaze_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_BlueHaze_Dialog
    ),
    DEEP_FJORD(
        storageValue = "deep_fjord",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_DeepFjord,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_DeepFjord_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_DeepFjord_Dialog
    ),
    MIST_GRAPHITE(
        storageValue = "mist_graphite",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_MistGraphite,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_MistGraphite_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_MistGraphite_Dialog
    ),
    ARCTIC_VEIL(
        storageValue = "arctic_veil",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_ArcticVeil,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_ArcticVeil_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_ArcticVeil_Dialog
    ),
    SILENT_TEAL(
        storageValue = "silent_teal",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_SilentTeal,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_SilentTeal_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_SilentTeal_Dialog
    ),
    /**
     * "violet" resolves to SIMPLE_BOTTOM, not to this entry. Only "violet_fog" or "violetfog"
     * reach VIOLET_FOG.
     */
    VIOLET_FOG(
        storageValue = "violet_fog",
        activityThemeResId = R.style.Theme_VelviLin_FireTV_VioletFog,
        launchThemeResId = R.style.Theme_VelviLin_FireTV_VioletFog_Launch,
        dialogThemeResId = R.style.Theme_VelviLin_FireTV_VioletFog_Dialog
    );

    companion object {
        /**
         * Changing this alters what every null, blank or unrecognized stored theme turns into.
         */
        val DEFAULT_MODE: AppThemeMode = BLUE_HAZE

        /**
         * For example, " BlueHaze " becomes "bluehaze" and returns BLUE_HAZE, and "AMBER" returns
         * CINEMATIC_PLAYER. For null input, no string branch matches, the final lookup finds no
         * entry, and the result is BLUE_HAZE.
         */
        fun fromStorage(value: String?): AppThemeMode {
            // Trimming makes whitespace-only text empty, so it hits the "" branch. lowercase()
            // ignores the device locale.
            val normalized = value
                ?.trim()
                ?.lowercase()
            // Accepts the storage values as well as color names and forms without underscores
            return when (normalized) {
                "" -> DEFAULT_MODE
                "fire_tv_native_dark" -> FIRE_TV_NATIVE_DARK
                "cinematic_player" -> CINEMATIC_PLAYER
                "simple_bottom" -> SIMPLE_BOTTOM
                "amber" -> CINEMATIC_PLAYER
                "ice" -> ICE
                "violet" -> SIMPLE_BOTTOM
                "performance" -> PERFORMANCE
                "emerald" -> EMERALD
                "white" -> WHITE
                "crimson" -> CRIMSON
                "rose" -> ROSE
                "ocean" -> FIRE_TV_NATIVE_DARK
                "blue_haze", "bluehaze" -> BLUE_HAZE
                "deep_fjord", "deepfjord" -> DEEP_FJORD
                "mist_graphite", "mistgraphite" -> MIST_GRAPHITE
                "arctic_veil", "arcticveil" -> ARCTIC_VEIL
                "silent_teal", "silentteal" -> SILENT_TEAL
                "violet_fog", "violetfog" -> VIOLET_FOG
                else -> entries.firstOrNull { it.storageValue == value } ?: DEFAULT_MODE
            }
        }
    }
}
