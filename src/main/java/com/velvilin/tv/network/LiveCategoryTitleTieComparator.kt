package com.velvilin.tv.network

import com.velvilin.tv.model.LiveCategory

/**
 * Runs the previous comparator first and orders its ties by title through the supplied string
 * comparator; elements must be LiveCategory.
 */
class LiveCategoryTitleTieComparator<T>(
    private val previous: java.util.Comparator<T>,
    private val comparator: java.util.Comparator<in String>
) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        return comparator.compare((a as LiveCategory).title, (b as LiveCategory).title)
    }
}
