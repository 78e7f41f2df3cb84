/*
 * Sorts LiveChannel items by number parsed as an integer, ascending; unparsable numbers become
 * Int.MAX_VALUE, so "7" precedes "12" precedes "x".
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.LiveChannel
import kotlin.comparisons.compareValues

class ChannelNumberComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int =
        compareValues(
            (first as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE,
            (second as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE
        )
}
