/*
 * Keeps the wrapped comparator's result unless it is zero, then orders LiveChannel items by
 * uppercased title, so "abc" and "ABC" still tie.
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.LiveChannel
import kotlin.comparisons.compareValues

class ChannelTitleTieBreaker<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val chained = previous.compare(first, second)
        if (chained != 0) return chained
        return compareValues(
            (first as LiveChannel).title.uppercase(),
            (second as LiveChannel).title.uppercase()
        )
    }
}
