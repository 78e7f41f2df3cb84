/*
 * Maps each selectable app background to the key kept in storage, a label string resource, a
 * full-size drawable and a smaller preview drawable. Saved settings come back through fromStorage,
 * which trims and lowercases the stored text before matching it against storageValue. A null,
 * blank or unknown value resolves to INSTALL_DEFAULT (CORAL_BLUR), not to the entry named DEFAULT.
 * DEFAULT alone carries 0, Android's null resource id, in place of both drawables, so anything
 * that loads drawableResId or previewResId has to handle that case separately.
 */
package com.velvilin.tv.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.velvilin.tv.R

/**
 * storageValue is the persisted key, and fromStorage lowercases its input before comparing. Each
 * key therefore has to be lowercase and unique to be reachable. Renaming a key makes previously
 * saved values fall back to CORAL_BLUR.
 */
enum class AppBackgroundMode(
    val storageValue: String,
    @StringRes val labelResId: Int,
    @DrawableRes val drawableResId: Int,
    @DrawableRes val previewResId: Int
) {
    /**
     * This entry is reached only when the stored text normalizes to exactly "default"; missing or
     * unknown values land on CORAL_BLUR instead. Its 0 drawable ids mean it has no image of its
     * own.
     */
    DEFAULT(
        storageValue = "default",
        labelResId = R.string.settings2_background_default,
        drawableResId = 0,
        previewResId = 0
    ),
    /**
     * entries returns constants in declaration order. If two entries ever shared a storageValue,
     * fromStorage would always pick the earlier one.
     */
    BLUE_SILK(
        storageValue = "blue_silk",
        labelResId = R.string.settings2_background_blue_silk,
        drawableResId = R.drawable.app_bg_blue_silk,
        previewResId = R.drawable.app_bg_preview_blue_silk
    ),
    /**
     * This is the entry returned by INSTALL_DEFAULT, so it is what a null or unrecognized stored
     * value shows.
     */
    CORAL_BLUR(
        storageValue = "coral_blur",
        labelResId = R.string.settings2_background_coral_blur,
        drawableResId = R.drawable.app_bg_coral_blur,
        previewResId = R.drawable.app_bg_preview_coral_blur
    ),
    ROSE_DUNES(
        storageValue = "rose_dunes",
        labelResId = R.string.settings2_background_rose_dunes,
        drawableResId = R.drawable.app_bg_rose_dunes,
        previewResId = R.drawable.app_bg_preview_rose_dunes
    ),
    SAPPHIRE_MARBLE(
        storageValue = "sapphire_marble",
        labelResId = R.string.settings2_background_sapphire_marble,
        drawableResId = R.drawable.app_bg_sapphire_marble,
        previewResId = R.drawable.app_bg_preview_sapphire_marble
    ),
    ARCTIC_FOLD(
        storageValue = "arctic_fold",
        labelResId = R.string.settings2_background_arctic_fold,
        drawableResId = R.drawable.app_bg_arctic_fold,
        previewResId = R.drawable.app_bg_preview_arctic_fold
    ),
    SNOW_DRIFT(
        storageValue = "snow_drift",
        labelResId = R.string.settings2_background_snow_drift,
        drawableResId = R.drawable.app_bg_snow_drift,
        previewResId = R.drawable.app_bg_preview_snow_drift
    ),
    GRAPHITE_GRAIN(
        storageValue = "graphite_grain",
        labelResId = R.string.settings2_background_graphite_grain,
        drawableResId = R.drawable.app_bg_graphite_grain,
        previewResId = R.drawable.app_bg_preview_graphite_grain
    ),
    PASTEL_BLOOM(
        storageValue = "pastel_bloom",
        labelResId = R.string.settings2_background_pastel_bloom,
        drawableResId = R.drawable.app_bg_pastel_bloom,
        previewResId = R.drawable.app_bg_preview_pastel_bloom
    ),
    PRISM_VEIL(
        storageValue = "prism_veil",
        labelResId = R.string.settings2_background_prism_veil,
        drawableResId = R.drawable.app_bg_prism_veil,
        previewResId = R.drawable.app_bg_preview_prism_veil
    ),
    GOLDEN_BLUR(
        storageValue = "golden_blur",
        labelResId = R.string.settings2_background_golden_blur,
        drawableResId = R.drawable.app_bg_golden_blur,
        previewResId = R.drawable.app_bg_preview_golden_blur
    ),
    BLACK_STEPS(
        storageValue = "black_steps",
        labelResId = R.string.settings2_background_black_steps,
        drawableResId = R.drawable.app_bg_black_steps,
        previewResId = R.drawable.app_bg_preview_black_steps
    ),
    SUNSET_MIST(
        storageValue = "sunset_mist",
        labelResId = R.string.settings2_background_sunset_mist,
        drawableResId = R.drawable.app_bg_sunset_mist,
        previewResId = R.drawable.app_bg_preview_sunset_mist
    ),
    BLUE_MOTION(
        storageValue = "blue_motion",
        labelResId = R.string.settings2_background_blue_motion,
        drawableResId = R.drawable.app_bg_blue_motion,
        previewResId = R.drawable.app_bg_preview_blue_motion
    ),
    NEON_VELVET(
        storageValue = "neon_velvet",
        labelResId = R.string.settings2_background_neon_velvet,
        drawableResId = R.drawable.app_bg_neon_velvet,
        previewResId = R.drawable.app_bg_preview_neon_velvet
    ),
    PEARL_LINES(
        storageValue = "pearl_lines",
        labelResId = R.string.settings2_background_pearl_lines,
        drawableResId = R.drawable.app_bg_pearl_lines,
        previewResId = R.drawable.app_bg_preview_pearl_lines
    ),
    STORM_CLOUD(
        storageValue = "storm_cloud",
        labelResId = R.string.settings2_background_storm_cloud,
        drawableResId = R.drawable.app_bg_storm_cloud,
        previewResId = R.drawable.app_bg_preview_storm_cloud
    ),
    CRIMSON_FOLD(
        storageValue = "crimson_fold",
        labelResId = R.string.settings2_background_crimson_fold,
        drawableResId = R.drawable.app_bg_crimson_fold,
        previewResId = R.drawable.app_bg_preview_crimson_fold
    ),
    COSMIC_BURST(
        storageValue = "cosmic_burst",
        labelResId = R.string.settings2_background_cosmic_burst,
        drawableResId = R.drawable.app_bg_cosmic_burst,
        previewResId = R.drawable.app_bg_preview_cosmic_burst
    ),
    BLUE_STARFIELD(
        storageValue = "blue_starfield",
        labelResId = R.string.settings2_background_blue_starfield,
        drawableResId = R.drawable.app_bg_blue_starfield,
        previewResId = R.drawable.app_bg_preview_blue_starfield
    ),
    MIDNIGHT_STARS(
        storageValue = "midnight_stars",
        labelResId = R.string.settings2_background_midnight_stars,
        drawableResId = R.drawable.app_bg_midnight_stars,
        previewResId = R.drawable.app_bg_preview_midnight_stars
    ),
    BLACK_SAND(
        storageValue = "black_sand",
        labelResId = R.string.settings2_background_black_sand,
        drawableResId = R.drawable.app_bg_black_sand,
        previewResId = R.drawable.app_bg_preview_black_sand
    ),
    ARCTIC_GLASS(
        storageValue = "arctic_glass",
        labelResId = R.string.settings2_background_arctic_glass,
        drawableResId = R.drawable.app_bg_arctic_glass,
        previewResId = R.drawable.app_bg_preview_arctic_glass
    ),
    GOLDEN_LINEN(
        storageValue = "golden_linen",
        labelResId = R.string.settings2_background_golden_linen,
        drawableResId = R.drawable.app_bg_golden_linen,
        previewResId = R.drawable.app_bg_preview_golden_linen
    ),
    AQUA_GLASS(
        storageValue = "aqua_glass",
        labelResId = R.string.settings2_background_aqua_glass,
        drawableResId = R.drawable.app_bg_aqua_glass,
        previewResId = R.drawable.app_bg_preview_aqua_glass
    ),
    AURORA_DARK(
        storageValue = "aurora_dark",
        labelResId = R.string.settings2_background_aurora_dark,
        drawableResId = R.drawable.app_bg_aurora_dark,
        previewResId = R.drawable.app_bg_preview_aurora_dark
    ),
    CARBON_BLOOM(
        storageValue = "carbon_bloom",
        labelResId = R.string.settings2_background_carbon_bloom,
        drawableResId = R.drawable.app_bg_carbon_bloom,
        previewResId = R.drawable.app_bg_preview_carbon_bloom
    ),
    EMERALD_DEEP(
        storageValue = "emerald_deep",
        labelResId = R.string.settings2_background_emerald_deep,
        drawableResId = R.drawable.app_bg_emerald_deep,
        previewResId = R.drawable.app_bg_preview_emerald_deep
    ),
    GALAXY_DRIFT(
        storageValue = "galaxy_drift",
        labelResId = R.string.settings2_background_galaxy_drift,
        drawableResId = R.drawable.app_bg_galaxy_drift,
        previewResId = R.drawable.app_bg_preview_galaxy_drift
    ),
    GLASS_GRAPHITE(
        storageValue = "glass_graphite",
        labelResId = R.string.settings2_background_glass_graphite,
        drawableResId = R.drawable.app_bg_glass_graphite,
        previewResId = R.drawable.app_bg_preview_glass_graphite
    ),
    LINEN_DAWN(
        storageValue = "linen_dawn",
        labelResId = R.string.settings2_background_linen_dawn,
        drawableResId = R.drawable.app_bg_linen_dawn,
        previewResId = R.drawable.app_bg_preview_linen_dawn
    ),
    MIDNIGHT_SLATE(
        storageValue = "midnight_slate",
        labelResId = R.string.settings2_background_midnight_slate,
        drawableResId = R.drawable.app_bg_midnight_slate,
        previewResId = R.drawable.app_bg_preview_midnight_slate
    ),
    OCEAN_LIGHT(
        storageValue = "ocean_light",
        labelResId = R.string.settings2_background_ocean_light,
        drawableResId = R.drawable.app_bg_ocean_light,
        previewResId = R.drawable.app_bg_preview_ocean_light
    ),
    PORTAL_NOIR(
        storageValue = "portal_noir",
        labelResId = R.string.settings2_background_portal_noir,
        drawableResId = R.drawable.app_bg_portal_noir,
        previewResId = R.drawable.app_bg_preview_portal_noir
    ),
    ROSE_MIST(
        storageValue = "rose_mist",
        labelResId = R.string.settings2_background_rose_mist,
        drawableResId = R.drawable.app_bg_rose_mist,
        previewResId = R.drawable.app_bg_preview_rose_mist
    ),
    SAGE_CANVAS(
        storageValue = "sage_canvas",
        labelResId = R.string.settings2_background_sage_canvas,
        drawableResId = R.drawable.app_bg_sage_canvas,
        previewResId = R.drawable.app_bg_preview_sage_canvas
    ),
    SUNSET_ORANGE(
        storageValue = "sunset_orange",
        labelResId = R.string.settings2_background_sunset_orange,
        drawableResId = R.drawable.app_bg_sunset_orange,
        previewResId = R.drawable.app_bg_preview_sunset_orange
    ),
    /**
     * The semicolon after this last constant ends the entry list. Kotlin requires it because the
     * companion object follows.
     */
    TV_GLOW_GRID(
        storageValue = "tv_glow_grid",
        labelResId = R.string.settings2_background_tv_glow_grid,
        drawableResId = R.drawable.app_bg_tv_glow_grid,
        previewResId = R.drawable.app_bg_preview_tv_glow_grid
    );

    companion object {
        /**
         * This is the fallback for every value fromStorage cannot match, including null and empty
         * text. Changing it changes what users with no saved or unreadable settings see.
         */
        val INSTALL_DEFAULT: AppBackgroundMode = CORAL_BLUR

        /**
         * For example, " Blue_Silk " is trimmed to "Blue_Silk", lowercased to "blue_silk" and
         * returns BLUE_SILK. "blue silk" with a space matches nothing and returns CORAL_BLUR.
         */
        fun fromStorage(value: String?): AppBackgroundMode {
            // Kotlin's lowercase() without arguments is locale-independent, so the same stored
            // text resolves identically on devices set to any language. The safe calls keep null
            // as null rather than throwing.
            val normalized = value?.trim()?.lowercase()
            // A null normalized value equals no storageValue, so null input drops through to
            // INSTALL_DEFAULT without a separate check.
            return entries.firstOrNull { it.storageValue == normalized } ?: INSTALL_DEFAULT
        }
    }
}
