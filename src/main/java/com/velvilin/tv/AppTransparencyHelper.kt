/*
 * Restyles panel views in a view tree from the transparency, background and AMOLED settings. apply
 * walks the tree parent-first and recognises a panel by comparing its background's constant state
 * with those of two panel drawables. It swaps each match for a rounded, tinted GradientDrawable.
 * The new background no longer matches either drawable, so recognised views are remembered in a
 * weak map and later calls can restyle them again.
 */
package com.velvilin.tv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppTransparencyMode
import java.util.WeakHashMap

object AppTransparencyHelper {
    private enum class PanelStyle(val cornerRadiusDp: Float) {
        STANDARD(18f),
        COMPACT(14f)
    }

    /**
     * Weak keys let discarded views be collected, while live views that were already restyled are
     * still found on later apply calls.
     */
    private val trackedPanels = WeakHashMap<View, PanelStyle>()

    fun apply(
        root: View,
        mode: AppTransparencyMode = AppTransparencyStorage.load(root.context),
        backgroundMode: AppBackgroundMode = AppBackgroundStorage.load(root.context)
    ) {
        val context = root.context
        val hasConfiguredBackground = backgroundMode != AppBackgroundMode.DEFAULT
        val amoledSettings = AppAmoledStorage.load(context)
        // Background-aware alpha applies only with a non-default background and AMOLED disabled.
        val backgroundAwareMode = hasConfiguredBackground && !amoledSettings.enabled
        // Pure black surfaces force an opaque black panel, overriding the transparency mode.
        val panelAlpha = if (amoledSettings.pureBlackSurfaces) {
            255
        } else {
            mode.resolvedPanelAlpha(backgroundAwareMode)
        }
        val panelBaseColor = if (amoledSettings.pureBlackSurfaces) {
            Color.BLACK
        } else {
            context.resolveThemeColor(R.attr.stbColorPanel)
        }
        // A null constant state from either drawable means no view's background can match that
        // style.
        val defaultPanelState =
            ContextCompat.getDrawable(context, R.drawable.bg_panel)?.constantState
        val compactPanelState =
            ContextCompat.getDrawable(context, R.drawable.bg_settings2_update_panel)?.constantState

        visit(root) { view ->
            val style = trackedPanels[view] ?: detectPanelStyle(
                background = view.background,
                panelState = defaultPanelState,
                compactPanelState = compactPanelState
            )?.also { trackedPanels[view] = it }

            if (style != null) {
                view.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    // Example: STANDARD at density 2.0 gives a 36px radius.
                    cornerRadius = style.cornerRadiusDp * context.resources.displayMetrics.density
                    setColor(ColorUtils.setAlphaComponent(panelBaseColor, panelAlpha))
                    val strokeWidth =
                        (1 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
                    setStroke(strokeWidth, context.resolveThemeColor(R.attr.stbColorBorder))
                }
            }
        }
    }

    private fun detectPanelStyle(
        background: Drawable?,
        panelState: Drawable.ConstantState?,
        compactPanelState: Drawable.ConstantState?
    ): PanelStyle? {
        // Views with no background, or whose drawable has no constant state, are not panels.
        val constantState = background?.constantState ?: return null
        return when (constantState) {
            panelState -> PanelStyle.STANDARD
            compactPanelState -> PanelStyle.COMPACT
            else -> null
        }
    }

    private fun visit(view: View, action: (View) -> Unit) {
        action(view)
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                visit(view.getChildAt(index), action)
            }
        }
    }
}
