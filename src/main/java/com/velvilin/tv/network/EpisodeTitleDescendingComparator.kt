/*
 * Breaks ties left by the previous comparator by episode title, reverse alphabetical and
 * case-insensitive through lowercasing; elements must be SeriesEpisode.
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.SeriesEpisode

class EpisodeTitleDescendingComparator<T>(
    private val previous: java.util.Comparator<T>
) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        val bTitle = (b as SeriesEpisode).title.lowercase()
        val aTitle = (a as SeriesEpisode).title.lowercase()
        // Swapped arguments reverse the order, so "b" precedes "Apple".
        return compareValues(bTitle, aTitle)
    }
}
