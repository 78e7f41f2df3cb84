/*
 * Orders Triple items descending by third component by passing second before first to
 * compareValues, so null thirds sort last.
 */
package com.velvilin.tv.network

import kotlin.Triple
import kotlin.comparisons.compareValues

class CommandThirdDescendingComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int =
        compareValues(
            (second as Triple<*, *, *>).third as Comparable<*>?,
            (first as Triple<*, *, *>).third as Comparable<*>?
        )
}
