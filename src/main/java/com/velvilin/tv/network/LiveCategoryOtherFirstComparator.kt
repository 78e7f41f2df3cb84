package com.velvilin.tv.network

import com.velvilin.tv.model.LiveCategory

/**
 * Separates out a category titled OTHER in any letter case; all other pairs compare equal.
 */
class LiveCategoryOtherFirstComparator<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aIsOther = (a as LiveCategory).title.equals("OTHER", ignoreCase = true)
        val bIsOther = (b as LiveCategory).title.equals("OTHER", ignoreCase = true)
        // Booleans order false before true, so the OTHER category compares greater and sorts after
        // the rest in an ascending sort.
        return compareValues(aIsOther, bIsOther)
    }
}
