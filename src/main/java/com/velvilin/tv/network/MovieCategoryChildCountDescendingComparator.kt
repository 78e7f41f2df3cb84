package com.velvilin.tv.network

import com.velvilin.tv.model.MovieCategory

/**
 * Breaks ties left by the previous comparator by childCount, largest first; elements must be
 * MovieCategory.
 */
class MovieCategoryChildCountDescendingComparator<T>(
    private val previous: java.util.Comparator<T>
) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // b is compared to a, so counts 2, 10, 5 order as 10, 5, 2.
        return compareValues((b as MovieCategory).childCount, (a as MovieCategory).childCount)
    }
}
