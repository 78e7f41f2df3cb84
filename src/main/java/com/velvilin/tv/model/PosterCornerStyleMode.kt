/*
 * Lists three poster corner styles, each tying a storage string and a label resource to a corner
 * radius in dp, from 8 for SHARP up to 22 for ROUNDED.
 */
package com.velvilin.tv.model

import androidx.annotation.StringRes
import com.velvilin.tv.R

enum class PosterCornerStyleMode(
    val storageValue: String,
    @StringRes val labelResId: Int,
    val radiusDp: Int
) {
    SHARP(
        storageValue = "sharp",
        labelResId = R.string.settings2_corner_sharp,
        radiusDp = 8
    ),
    CLASSIC(
        storageValue = "classic",
        labelResId = R.string.settings2_corner_classic,
        radiusDp = 14
    ),
    ROUNDED(
        storageValue = "rounded",
        labelResId = R.string.settings2_corner_rounded,
        radiusDp = 22
    );

    companion object {
        /**
         * The match is exact and case-sensitive, and a null or unknown string gives CLASSIC.
         */
        fun fromStorage(value: String?): PosterCornerStyleMode {
            return entries.firstOrNull { it.storageValue == value } ?: CLASSIC
        }
    }
}
