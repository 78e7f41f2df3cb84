/*
 * Lists the home screen layouts, each with the string saved in settings plus label and summary
 * string resources, and maps a saved string back to a layout.
 */
package com.velvilin.tv.model

import androidx.annotation.StringRes
import com.velvilin.tv.R

enum class HomeLayoutMode(
    val storageValue: String,
    @StringRes val labelResId: Int,
    @StringRes val summaryResId: Int
) {
    CLASSIC(
        storageValue = "classic",
        labelResId = R.string.settings2_home_layout_classic,
        summaryResId = R.string.settings2_home_layout_classic_summary
    ),
    GRID(
        storageValue = "grid",
        labelResId = R.string.settings2_home_layout_grid,
        summaryResId = R.string.settings2_home_layout_grid_summary
    ),
    MODERN(
        storageValue = "modern",
        labelResId = R.string.settings2_home_layout_modern,
        summaryResId = R.string.settings2_home_layout_modern_summary
    );

    companion object {
        fun fromStorage(value: String?): HomeLayoutMode {
            // Matching is exact and case-sensitive with no trimming, so "Grid" or null falls back
            // to CLASSIC, which is also the default.
            return when (value) {
                GRID.storageValue -> GRID
                CLASSIC.storageValue -> CLASSIC
                MODERN.storageValue -> MODERN
                else -> CLASSIC
            }
        }
    }
}
