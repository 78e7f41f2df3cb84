/*
 * Keeps the wrapped comparator's verdict unless it returns zero, then orders Triple items
 * ascending by their first component, which must be Comparable or null; compareValues puts null
 * first.
 */
package com.velvilin.tv.network

import kotlin.Triple
import kotlin.comparisons.compareValues

class CommandFirstTieBreaker<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val chained = previous.compare(first, second)
        if (chained != 0) return chained
        return compareValues(
            (first as Triple<*, *, *>).first as Comparable<*>?,
            (second as Triple<*, *, *>).first as Comparable<*>?
        )
    }
}
