/*
 * Builds rounded-rectangle backgrounds for poster cards, with the corner radius taken as the style
 * mode's dp value times the display density. applyToCard sets a transparent, outline-clipped
 * shape. applyHighlightOverlay replaces the background with a fill and stroke chosen by focus
 * first, then selection.
 */
package com.velvilin.tv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.graphics.ColorUtils
import com.velvilin.tv.model.PosterCornerStyleMode
import kotlin.math.roundToInt

object PosterCardStyleHelper {
    fun applyToCard(view: View, styleMode: PosterCornerStyleMode) {
        val radiusPx = styleMode.radiusDp * view.resources.displayMetrics.density
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.TRANSPARENT)
            cornerRadius = radiusPx
        }
        view.background = drawable
        // Clipping to the outline makes the card's content follow the rounded corners of the
        // background.
        view.clipToOutline = true
    }

    fun applyHighlightOverlay(view: View, styleMode: PosterCornerStyleMode, hasFocus: Boolean, selected: Boolean) {
        val radiusPx = styleMode.radiusDp * view.resources.displayMetrics.density
        val accentColor = view.context.resolveThemeColor(R.attr.stbColorAccent)
        val selectionColor = view.context.resolveThemeColor(R.attr.stbColorBorderFocus)
        val strokeWidthPx = when {
            // Focus takes priority over selection. At density 1.5, a focused stroke is 3px and a
            // selected one rounds 1.5 up to 2px; coerceAtLeast keeps either at least 1px.
            hasFocus -> (view.resources.displayMetrics.density * 2f).roundToInt().coerceAtLeast(1)
            selected -> (view.resources.displayMetrics.density * 1f).roundToInt().coerceAtLeast(1)
            else -> 0
        }
        val strokeColor = when {
            hasFocus -> accentColor
            selected -> selectionColor
            else -> Color.TRANSPARENT
        }
        val fillColor = when {
            // An alpha of 0x22 (34 of 255) gives a faint accent tint for focus, and selection uses
            // the lighter 0x14 (20).
            hasFocus -> ColorUtils.setAlphaComponent(accentColor, 0x22)
            selected -> ColorUtils.setAlphaComponent(selectionColor, 0x14)
            else -> Color.TRANSPARENT
        }

        view.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fillColor)
            cornerRadius = radiusPx
            // With neither focus nor selection, the width is zero and no stroke is set, so the
            // shape is fully transparent.
            if (strokeWidthPx > 0) {
                setStroke(strokeWidthPx, strokeColor)
            }
        }
    }

    /**
     * Rounds the same dp-to-px product used above; for example, 8dp at density 2 gives 16.
     */
    fun radiusPx(view: View, styleMode: PosterCornerStyleMode): Int {
        return (styleMode.radiusDp * view.resources.displayMetrics.density).roundToInt()
    }
}
