/*
 * Orders categories only by title, using the supplied string comparator; elements must be
 * LiveCategory.
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.LiveCategory

class LiveCategoryByTitleComparator<T>(
    private val comparator: java.util.Comparator<in String>
) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int =
        comparator.compare((a as LiveCategory).title, (b as LiveCategory).title)
}
