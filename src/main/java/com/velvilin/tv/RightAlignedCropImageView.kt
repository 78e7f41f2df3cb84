/*
 * Keeps an image view in matrix scale mode and recomputes the image matrix whenever the frame or
 * the image changes. Each time, the image is scaled so its height fills the padded area. It is
 * then shifted so its right edge meets the right padding, cropping any overflow on the left.
 */
package com.velvilin.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class RightAlignedCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // Matrix mode is needed for imageMatrix to take effect, and super is called directly here.
        super.setScaleType(ImageView.ScaleType.MATRIX)
    }

    override fun setScaleType(scaleType: ScaleType) {
        // Any other scale type set from XML or by callers is replaced with MATRIX, so the crop
        // cannot be switched off.
        if (scaleType != ScaleType.MATRIX) {
            super.setScaleType(ScaleType.MATRIX)
            return
        }
        super.setScaleType(scaleType)
    }

    override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        return super.setFrame(left, top, right, bottom).also {
            // Runs after super, so width and height already reflect the new frame.
            applyRightAlignedCrop()
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        applyRightAlignedCrop()
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        super.setImageBitmap(bitmap)
        applyRightAlignedCrop()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        applyRightAlignedCrop()
    }

    // Scales the image to fill the available height and anchors it to the right edge.
    private fun applyRightAlignedCrop() {
        val drawable = drawable ?: return
        val availableWidth = width - paddingLeft - paddingRight
        val availableHeight = height - paddingTop - paddingBottom
        val drawableWidth = drawable.intrinsicWidth
        val drawableHeight = drawable.intrinsicHeight
        // Nothing is applied before layout or for drawables without an intrinsic size; the next
        // frame or image change tries again.
        if (availableWidth <= 0 || availableHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) {
            return
        }

        // Example: a 400x200 drawable in a 300x100 area scales by 0.5 to 200 wide, so dx is 100
        // plus paddingLeft. An 800x200 drawable would get a dx of -100 plus paddingLeft, cutting
        // off its left part.
        val scale = availableHeight.toFloat() / drawableHeight.toFloat()
        val dx = availableWidth - (drawableWidth * scale) + paddingLeft
        val dy = paddingTop.toFloat()
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(dx, dy)
        }
        imageMatrix = matrix
    }
}
