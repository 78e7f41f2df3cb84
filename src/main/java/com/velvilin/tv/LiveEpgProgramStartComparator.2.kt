package com.velvilin.tv

import kotlin.comparisons.compareValues

/**
 * Sorts programs by startSeconds ascending; equal starts compare as 0.
 */
class LiveEpgProgramStartComparator : Comparator<PlayerActivity.LiveEpgProgram> {
    override fun compare(o1: PlayerActivity.LiveEpgProgram, o2: PlayerActivity.LiveEpgProgram): Int {
        return compareValues(o1.startSeconds, o2.startSeconds)
    }
}
