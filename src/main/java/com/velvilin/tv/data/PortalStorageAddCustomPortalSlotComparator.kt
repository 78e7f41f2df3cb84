package com.velvilin.tv.data

import com.velvilin.tv.model.ServerPortal

/**
 * Sorts by slot, ascending; every element must be a ServerPortal or the cast throws
 * ClassCastException.
 */
class PortalStorageAddCustomPortalSlotComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as ServerPortal).slot,
            (b as ServerPortal).slot
        )
    }
}
