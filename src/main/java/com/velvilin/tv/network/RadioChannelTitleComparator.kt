/*
 * Orders channels by title ascending, ignoring case through uppercasing, with no tie-break;
 * elements must be LiveChannel.
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.LiveChannel

class RadioChannelTitleComparator<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aTitle = (a as LiveChannel).title.uppercase()
        val bTitle = (b as LiveChannel).title.uppercase()
        return compareValues(aTitle, bTitle)
    }
}
