/*
 * Sorts SeriesEpisode items by seriesIndex descending; indexes of zero or below become
 * Int.MIN_VALUE and sort last, giving 3, then 1, then 0 and -1 tied.
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.SeriesEpisode
import kotlin.comparisons.compareValues

class SeriesIndexDescendingComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val secondIdx = (second as SeriesEpisode).seriesIndex
        val secondKey = if (secondIdx > 0) secondIdx else Int.MIN_VALUE
        val firstIdx = (first as SeriesEpisode).seriesIndex
        val firstKey = if (firstIdx > 0) firstIdx else Int.MIN_VALUE
        return compareValues(secondKey, firstKey)
    }
}
