package com.velvilin.tv.data

import com.velvilin.tv.model.ServerPortal

/**
 * Orders by slot, lowest first; non-ServerPortal elements throw ClassCastException on the cast.
 */
class PortalStorageBuildPortalDeviceConfigJsonSlotComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as ServerPortal).slot,
            (b as ServerPortal).slot
        )
    }
}
