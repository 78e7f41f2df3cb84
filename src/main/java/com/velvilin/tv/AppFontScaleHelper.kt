/*
 * Scales text sizes and applies the stored font family across a view tree. Each TextView keeps its
 * unscaled size in a view tag, and every resize multiplies that stored base. Repeated passes
 * therefore do not compound: a base of 20px becomes 24px at 1.2 and then 30px at 1.5, not 36px.
 */
package com.velvilin.tv

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvilin.tv.data.AppFontFamilyStorage
import com.velvilin.tv.data.AppFontSizeStorage

object AppFontScaleHelper {
    fun currentScaleMultiplier(context: Context): Float = AppFontSizeStorage.load(context).scaleMultiplier

    /**
     * Reads the multiplier once for the whole tree rather than once per view.
     */
    fun applyToViewTree(view: View?) {
        if (view == null) return
        applyToViewTree(view, currentScaleMultiplier(view.context))
    }

    /**
     * Records the sp size as the base before scaling, so later tree passes rescale from it.
     */
    fun setScaledTextSizeSp(textView: TextView, baseSp: Float) {
        val basePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            baseSp,
            textView.resources.displayMetrics
        )
        textView.setTag(R.id.tag_app_font_base_text_size_px, basePx)
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            basePx * currentScaleMultiplier(textView.context)
        )
    }

    private fun applyToViewTree(view: View, scaleMultiplier: Float) {
        if (view is TextView) {
            applyToTextView(view, scaleMultiplier)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applyToViewTree(view.getChildAt(index), scaleMultiplier)
            }
        }
    }

    private fun applyToTextView(textView: TextView, scaleMultiplier: Float) {
        // On a view's first visit its current size becomes the base, so that size must not already
        // be scaled.
        val basePx = (textView.getTag(R.id.tag_app_font_base_text_size_px) as? Number)?.toFloat()
            ?: textView.textSize.also {
                textView.setTag(R.id.tag_app_font_base_text_size_px, it)
            }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, basePx * scaleMultiplier)

        // Keeps the existing bold or italic style when swapping in the chosen font family.
        val currentStyle = textView.typeface?.style ?: Typeface.NORMAL
        val fontFamily = AppFontFamilyStorage.load(textView.context)
        textView.typeface = fontFamily.createTypeface(textView.context, currentStyle)
    }
}
