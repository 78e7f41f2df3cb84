/*
 * Breaks ties left by the wrapped comparator by SeriesSeason title, lowercased and reversed by
 * swapping the arguments, so "Season 2" sorts before "season 1".
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.SeriesSeason
import kotlin.comparisons.compareValues

class SeasonTitleDescendingTieBreaker<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val chained = previous.compare(first, second)
        if (chained != 0) return chained
        val a = (first as SeriesSeason).title.lowercase()
        val b = (second as SeriesSeason).title.lowercase()
        return compareValues(b, a)
    }
}
