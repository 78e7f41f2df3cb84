/*
 * Lists the font choices by storage key and label, and builds a Typeface in a requested style
 * through createTypeface. fromStorage turns a stored key back into a mode by exact match,
 * defaulting to INTER.
 */
package com.velvilin.tv.model

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.velvilin.tv.R

enum class AppFontFamilyMode(
    val storageValue: String,
    @StringRes val labelResId: Int,
    private val familyName: String?,
    @FontRes private val fontResId: Int? = null
) {
    INTER(
        storageValue = "inter",
        labelResId = R.string.settings2_font_inter,
        familyName = null,
        fontResId = R.font.inter_variable
    ),
    SYSTEM(
        storageValue = "system",
        labelResId = R.string.settings2_font_system,
        familyName = null
    ),
    SERIF(
        storageValue = "serif",
        labelResId = R.string.settings2_font_serif,
        familyName = "serif"
    ),
    MONOSPACE(
        storageValue = "monospace",
        labelResId = R.string.settings2_font_monospace,
        familyName = "monospace"
    ),
    CONDENSED(
        storageValue = "condensed",
        labelResId = R.string.settings2_font_condensed,
        familyName = "sans-serif-condensed"
    );

    /**
     * The base family is chosen in priority order: a bundled font resource (INTER only), then a
     * named system family (SERIF, MONOSPACE, CONDENSED), then Typeface.DEFAULT (SYSTEM). The style
     * is then applied to that base. For example, SERIF with Typeface.BOLD becomes
     * Typeface.create(serif, BOLD).
     */
    fun createTypeface(context: Context, style: Int): Typeface {
        val family = if (fontResId != null) {
            ResourcesCompat.getFont(context, fontResId)
        } else if (!familyName.isNullOrBlank()) {
            Typeface.create(familyName, Typeface.NORMAL)
        } else {
            Typeface.DEFAULT
        }
        // A font resource that fails to load falls back to the system default in the requested style
        return if (family != null) Typeface.create(family, style) else Typeface.defaultFromStyle(style)
    }

    companion object {
        /**
         * Unlike the background and theme parsers, this one does no trimming or lowercasing, so "
         * serif" or "Serif" falls back to INTER.
         */
        fun fromStorage(value: String?): AppFontFamilyMode {
            return entries.firstOrNull { it.storageValue == value } ?: INTER
        }
    }
}
