/*
 * When the wrapped comparator ties, orders SeriesEpisode items by lowercased title in reverse,
 * because compareValues receives the second title first; "B" sorts before "a".
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.SeriesEpisode
import kotlin.comparisons.compareValues

class EpisodeTitleDescendingTieBreaker<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val chained = previous.compare(first, second)
        if (chained != 0) return chained
        val a = (first as SeriesEpisode).title.lowercase()
        val b = (second as SeriesEpisode).title.lowercase()
        return compareValues(b, a)
    }
}
