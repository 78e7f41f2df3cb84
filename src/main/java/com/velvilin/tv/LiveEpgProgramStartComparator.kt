/*
 * Orders live EPG programs by ascending startSeconds; programs with equal start times compare as
 * equal.
 */
package com.velvilin.tv

import kotlin.comparisons.compareValues

internal class LiveEpgProgramStartComparator : Comparator<PlayerActivity.LiveEpgProgram> {
    override fun compare(left: PlayerActivity.LiveEpgProgram, right: PlayerActivity.LiveEpgProgram): Int {
        return compareValues(left.startSeconds, right.startSeconds)
    }
}
