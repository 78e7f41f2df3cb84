/*
 * On a tie from the wrapped comparator, orders SeriesEpisode items by id descending; ids of zero
 * or below become Int.MIN_VALUE, so id 5 precedes 2 precedes 0, and 0 ties -3.
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.SeriesEpisode
import kotlin.comparisons.compareValues

class EpisodeIdDescendingTieBreaker<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val chained = previous.compare(first, second)
        if (chained != 0) return chained
        return compareValues(
            if ((second as SeriesEpisode).id > 0) second.id else Int.MIN_VALUE,
            if ((first as SeriesEpisode).id > 0) first.id else Int.MIN_VALUE
        )
    }
}
