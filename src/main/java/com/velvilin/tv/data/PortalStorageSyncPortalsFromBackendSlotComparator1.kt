package com.velvilin.tv.data

import com.velvilin.tv.model.ServerPortal

/**
 * Slot-ascending order; elements must be ServerPortal, otherwise the cast throws
 * ClassCastException.
 */
class PortalStorageSyncPortalsFromBackendSlotComparator1<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as ServerPortal).slot,
            (b as ServerPortal).slot
        )
    }
}
