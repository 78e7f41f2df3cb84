/*
 * Sets a view's background from stored settings: solid black when the AMOLED setting is on, the
 * theme background colour for the default mode or a mode with no image, and otherwise the mode's
 * image with a translucent tint of that theme colour on top.
 */
package com.velvilin.tv

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.model.AppBackgroundMode

object AppBackgroundHelper {
    /**
     * The mode defaults to the stored one, but the AMOLED check below overrides any mode passed
     * in.
     */
    fun apply(view: View, mode: AppBackgroundMode = AppBackgroundStorage.load(view.context)) {
        val context = view.context
        if (AppAmoledStorage.load(context).enabled) {
            view.background = ColorDrawable(Color.BLACK)
            return
        }
        val fallbackBackground = context.resolveThemeColor(R.attr.stbColorBg)
        if (mode == AppBackgroundMode.DEFAULT || mode.drawableResId == 0) {
            view.background = ColorDrawable(fallbackBackground)
            return
        }

        // A missing drawable leaves the current background untouched; mutate gives this copy its
        // own state, so the gravity change does not spread to other users of the resource.
        val drawable = ContextCompat.getDrawable(context, mode.drawableResId)
            ?.mutate()
            ?: return
        if (drawable is BitmapDrawable) {
            drawable.gravity = Gravity.FILL
        }

        // Semi-transparent theme background tint laid over the image
        val overlayColor = ColorUtils.setAlphaComponent(fallbackBackground, 104)

        // Layers draw in array order, so the image is at the bottom and the tint covers it.
        val layered = LayerDrawable(
            arrayOf(
                drawable,
                ColorDrawable(overlayColor)
            )
        )
        view.background = layered
    }
}
