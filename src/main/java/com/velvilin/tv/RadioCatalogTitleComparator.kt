/*
 * Orders channels by title ascending, ignoring case through US-locale uppercasing; titles are not
 * trimmed, so a leading space sorts before letters.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import java.util.Comparator
import java.util.Locale

class RadioCatalogTitleComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val firstTitle = (first as LiveChannel).title.uppercase(Locale.US)
        return compareValues(firstTitle, (second as LiveChannel).title.uppercase(Locale.US))
    }
}
