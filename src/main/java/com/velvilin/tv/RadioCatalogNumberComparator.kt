package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import java.util.Comparator

class RadioCatalogNumberComparator<T>(internal val Subcast: Comparator<T>) : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        // Subcast decides first; the number only breaks ties it leaves.
        val compare = Subcast.compare(t, t2)
        if (compare != 0) {
            return compare
        }
        // Channels without a numeric number sort last
        val intOrNull = (t as LiveChannel).number.toIntOrNull()
        // Numeric compare puts "7" before "12", which string comparison would reverse.
        val intValue = intOrNull ?: Int.MAX_VALUE
        val intOrNull2 = (t2 as LiveChannel).number.toIntOrNull()
        return compareValues(intValue, intOrNull2 ?: Int.MAX_VALUE)
    }
}
