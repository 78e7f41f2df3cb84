/*
 * Resolves a theme attribute to a concrete ARGB color, either by following a reference to a color
 * resource or by reading an inline color value.
 */
package com.velvilin.tv

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

import androidx.core.content.ContextCompat

fun Context.resolveThemeColor(attrRes: Int): Int {
    val typedValue = TypedValue()
    val resolved = theme.resolveAttribute(attrRes, typedValue, true)
    if (!resolved) {
        throw Resources.NotFoundException("Theme attribute not found: $attrRes")
    }

    return when {
        // A nonzero resource ID means the attribute refers to a color resource; otherwise only
        // inline color literal types are accepted.
        typedValue.resourceId != 0 -> ContextCompat.getColor(this, typedValue.resourceId)
        typedValue.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> typedValue.data
        else -> throw Resources.NotFoundException("Theme attribute is not a color: $attrRes")
    }
}
