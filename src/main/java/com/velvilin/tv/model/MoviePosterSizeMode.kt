/*
 * Defines three poster-size presets, each bundling a grid column count, card and thumbnail sizes
 * in dp, a title text size in sp, a label string resource and a storage string. fromStorage turns
 * a stored string back into a preset, and the column count shrinks as posters grow, from 6 for
 * COMPACT to 4 for LARGE.
 */
package com.velvilin.tv.model

import androidx.annotation.StringRes
import com.velvilin.tv.R

enum class MoviePosterSizeMode(
    val storageValue: String,
    @StringRes val labelResId: Int,
    val spanCount: Int,
    val cardHeightDp: Int,
    val thumbWidthDp: Int,
    val thumbHeightDp: Int,
    val titleTextSp: Float
) {
    COMPACT(
        storageValue = "compact",
        labelResId = R.string.movie_poster_size_compact,
        spanCount = 6,
        cardHeightDp = 128,
        thumbWidthDp = 96,
        thumbHeightDp = 128,
        titleTextSp = 10.5f
    ),
    STANDARD(
        storageValue = "standard",
        labelResId = R.string.movie_poster_size_standard,
        spanCount = 5,
        cardHeightDp = 144,
        thumbWidthDp = 112,
        thumbHeightDp = 144,
        titleTextSp = 11f
    ),
    LARGE(
        storageValue = "large",
        labelResId = R.string.movie_poster_size_large,
        spanCount = 4,
        cardHeightDp = 176,
        thumbWidthDp = 132,
        thumbHeightDp = 176,
        titleTextSp = 12f
    );

    companion object {
        /**
         * The match is exact and case-sensitive, so "Compact", null or any unknown value yields
         * STANDARD.
         */
        fun fromStorage(value: String?): MoviePosterSizeMode {
            return entries.firstOrNull { it.storageValue == value } ?: STANDARD
        }
    }
}
