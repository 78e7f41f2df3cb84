/*
 * Offers three text-size choices, each with a scale factor; for example, LARGE's 1.15 turns a size
 * of 20 into 23. The labels reuse the poster-size string resources. fromStorage matches keys
 * exactly and falls back to STANDARD, whose factor of 1.00 leaves sizes unchanged.
 */
package com.velvilin.tv.model

import androidx.annotation.StringRes
import com.velvilin.tv.R

enum class AppFontSizeMode(
    val storageValue: String,
    @StringRes val labelResId: Int,
    val scaleMultiplier: Float
) {
    COMPACT(
        storageValue = "compact",
        labelResId = R.string.movie_poster_size_compact,
        scaleMultiplier = 0.90f
    ),
    STANDARD(
        storageValue = "standard",
        labelResId = R.string.movie_poster_size_standard,
        scaleMultiplier = 1.00f
    ),
    LARGE(
        storageValue = "large",
        labelResId = R.string.movie_poster_size_large,
        scaleMultiplier = 1.15f
    );

    companion object {
        fun fromStorage(value: String?): AppFontSizeMode {
            return entries.firstOrNull { it.storageValue == value } ?: STANDARD
        }
    }
}
