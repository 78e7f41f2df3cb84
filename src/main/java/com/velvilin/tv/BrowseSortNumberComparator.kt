package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import java.util.Comparator

class BrowseSortNumberComparator<T>(internal val primary: Comparator<T>) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // primary decides first; the number only breaks ties it leaves.
        val primaryOrder = primary.compare(first, second)
        if (primaryOrder != 0) {
            return primaryOrder
        }
        // Descending order; channels without a numeric number sort last
        // Reversed arguments put "12" before "7"; values beyond Int range also parse to null.
        val secondNumber = (second as LiveChannel).number.toIntOrNull() ?: Int.MIN_VALUE
        val firstNumber = (first as LiveChannel).number.toIntOrNull() ?: Int.MIN_VALUE
        return compareValues(secondNumber, firstNumber)
    }
}
