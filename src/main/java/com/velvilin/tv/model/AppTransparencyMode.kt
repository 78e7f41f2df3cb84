/*
 * Pairs each panel transparency choice with its stored string, label resource and 0–255 panel
 * alpha, and parses stored values back.
 */
package com.velvilin.tv.model

import androidx.annotation.StringRes
import com.velvilin.tv.R
import java.util.Locale

enum class AppTransparencyMode(
    val storageValue: String,
    @StringRes val labelResId: Int,
    private val panelAlpha: Int
) {
    SOLID("solid", R.string.settings2_transparency_solid, 255),
    COMFORT("comfort", R.string.settings2_transparency_comfort, 184),
    BALANCED("balanced", R.string.settings2_transparency_balanced, 128),
    GLASS("glass", R.string.settings2_transparency_glass, 102),
    AUTO("auto", R.string.settings2_transparency_auto, 204);

    fun resolvedPanelAlpha(hasCustomBackground: Boolean): Int {
        // AUTO without a custom background resolves to 255 (opaque) instead of its own 204.
        return if (this == AUTO && !hasCustomBackground) 255 else panelAlpha
    }

    companion object {
        fun fromStorage(value: String?): AppTransparencyMode {
            val normalizedValue = value?.trim()?.lowercase(Locale.ROOT)
            // Trimmed, lowercased matching makes " Glass " give GLASS; null or unknown values give
            // BALANCED.
            return entries.firstOrNull { it.storageValue == normalizedValue } ?: BALANCED
        }
    }
}
