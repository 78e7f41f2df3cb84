package com.velvilin.tv.data

import com.velvilin.tv.model.ServerPortal

/**
 * Ascending slot order; elements that are not ServerPortal fail the cast with ClassCastException.
 */
class PortalStorageNormalizeSlotPortalsSlotComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as ServerPortal).slot,
            (b as ServerPortal).slot
        )
    }
}
