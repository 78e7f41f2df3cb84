/*
 * Orders seasons by seasonNumber, highest first, with no further tie-break.
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.SeriesSeason

class SeasonNumberDescendingComparator : java.util.Comparator<SeriesSeason> {
    override fun compare(a: SeriesSeason, b: SeriesSeason): Int {
        // Non-positive season numbers sort after all positive ones.
        val bSeason = if (b.seasonNumber > 0) b.seasonNumber else Int.MIN_VALUE
        val aSeason = if (a.seasonNumber > 0) a.seasonNumber else Int.MIN_VALUE
        // Arguments are swapped for descending order: seasons 2, 0, 4 sort as 4, 2, 0.
        return compareValues(bSeason, aSeason)
    }
}
