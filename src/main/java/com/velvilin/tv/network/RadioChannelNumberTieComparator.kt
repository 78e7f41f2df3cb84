package com.velvilin.tv.network

import com.velvilin.tv.model.LiveChannel

/**
 * Breaks ties left by the previous comparator by channel number, compared as integers; elements
 * must be LiveChannel.
 */
class RadioChannelNumberTieComparator<T>(
    private val previous: java.util.Comparator<T>
) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Channels without a numeric number sort last.
        val aNum = (a as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE
        val bNum = (b as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE
        // Numbers compare as integers rather than text, so "12", "abc" and "3" sort as 3, 12, abc.
        return compareValues(aNum, bNum)
    }
}
