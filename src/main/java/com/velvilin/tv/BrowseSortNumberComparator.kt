package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import java.util.Comparator

class BrowseSortNumberComparator<T>(internal val Subcast: Comparator<T>) : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        // Subcast decides first; the number only breaks ties it leaves.
        val compare = Subcast.compare(t, t2)
        if (compare != 0) {
            return compare
        }
        // Descending order; channels without a numeric number sort last
        val intOrNull = (t2 as LiveChannel).number.toIntOrNull()
        // Reversed arguments put "12" before "7"; values beyond Int range also parse to null.
        val intValue = intOrNull ?: Int.MIN_VALUE
        val intOrNull2 = (t as LiveChannel).number.toIntOrNull()
        return compareValues(intValue, intOrNull2 ?: Int.MIN_VALUE)
    }
}
