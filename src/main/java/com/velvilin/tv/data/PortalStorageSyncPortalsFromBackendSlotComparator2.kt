package com.velvilin.tv.data

import com.velvilin.tv.model.ServerPortal

/**
 * Orders ServerPortal elements by ascending slot; any other element type throws
 * ClassCastException.
 */
class PortalStorageSyncPortalsFromBackendSlotComparator2<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as ServerPortal).slot,
            (b as ServerPortal).slot
        )
    }
}
