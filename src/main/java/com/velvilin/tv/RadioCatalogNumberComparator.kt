package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import java.util.Comparator

class RadioCatalogNumberComparator<T>(internal val primary: Comparator<T>) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // primary decides first; the number only breaks ties it leaves.
        val primaryOrder = primary.compare(first, second)
        if (primaryOrder != 0) {
            return primaryOrder
        }
        // Channels without a numeric number sort last
        // Numeric compare puts "7" before "12", which string comparison would reverse.
        val firstNumber = (first as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE
        val secondNumber = (second as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(firstNumber, secondNumber)
    }
}
