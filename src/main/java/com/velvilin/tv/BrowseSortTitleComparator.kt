/*
 * Orders channels by title descending, ignoring surrounding whitespace and letter case; elements
 * that are not LiveChannel fail the cast with ClassCastException.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import java.util.Comparator
import java.util.Locale

class BrowseSortTitleComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // A fixed US locale keeps uppercasing the same whatever the device language.
        val locale = Locale.US
        // Descending order: the second argument is compared first
        val secondTitle = (second as LiveChannel).title.trim().uppercase(locale)
        val firstTitle = (first as LiveChannel).title.trim().uppercase(locale)
        return compareValues(secondTitle, firstTitle)
    }
}
