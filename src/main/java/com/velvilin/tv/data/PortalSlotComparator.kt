/*
 * Orders items by ServerPortal slot; each argument is cast, so a value of any other type throws
 * ClassCastException.
 */
package com.velvilin.tv.data

import com.velvilin.tv.model.ServerPortal

class PortalSlotComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as ServerPortal).slot,
            (b as ServerPortal).slot
        )
    }
}
