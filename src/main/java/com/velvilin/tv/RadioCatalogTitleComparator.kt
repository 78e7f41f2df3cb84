package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import java.util.Comparator
import java.util.Locale

class RadioCatalogTitleComparator<T> : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        // Locale.US uppercasing keeps order independent of device locale; non-LiveChannel elements
        // throw ClassCastException.
        val upperCase = (t as LiveChannel).title.uppercase(Locale.US)
        return compareValues(upperCase, (t2 as LiveChannel).title.uppercase(Locale.US))
    }
}
