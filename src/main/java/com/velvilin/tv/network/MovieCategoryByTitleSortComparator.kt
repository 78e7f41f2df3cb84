package com.velvilin.tv.network

import com.velvilin.tv.model.MovieCategory

class MovieCategoryByTitleSortComparator<T>(
    private val comparator: java.util.Comparator<in String>
) : java.util.Comparator<T> {
    /**
     * Only titles are compared; the given string comparator sets the whole order.
     */
    override fun compare(a: T, b: T): Int =
        comparator.compare((a as MovieCategory).title, (b as MovieCategory).title)
}
