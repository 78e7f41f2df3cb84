package com.velvilin.tv.network

import com.velvilin.tv.model.SeriesSeason

/**
 * Orders seasons that the previous comparator leaves tied by id, highest first; both elements must
 * be SeriesSeason or the cast throws.
 */
class SeasonIdDescendingComparator<T>(
    private val previous: java.util.Comparator<T>
) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Non-positive ids map to MIN_VALUE and sort last: ids 9, 0, 5 order as 9, 5, 0, and two
        // non-positive ids stay tied.
        val bId = (b as SeriesSeason).id.let { if (it > 0) it else Int.MIN_VALUE }
        val aId = (a as SeriesSeason).id.let { if (it > 0) it else Int.MIN_VALUE }
        return compareValues(bId, aId)
    }
}
