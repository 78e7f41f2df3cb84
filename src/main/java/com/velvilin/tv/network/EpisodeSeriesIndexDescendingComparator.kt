/*
 * Orders episodes by seriesIndex, highest first, with no further tie-break.
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.SeriesEpisode

class EpisodeSeriesIndexDescendingComparator : java.util.Comparator<SeriesEpisode> {
    override fun compare(a: SeriesEpisode, b: SeriesEpisode): Int {
        // Non-positive indices sort after all positive ones.
        val bIndex = if (b.seriesIndex > 0) b.seriesIndex else Int.MIN_VALUE
        val aIndex = if (a.seriesIndex > 0) a.seriesIndex else Int.MIN_VALUE
        // Arguments are swapped for descending order: indices 3, -1, 7 sort as 7, 3, -1.
        return compareValues(bIndex, aIndex)
    }
}
