package com.velvilin.tv

internal class LiveEpgProgramStartComparator : Comparator<PlayerActivity.LiveEpgProgram> {
    /**
     * Orders only by start time; programs with equal starts compare as equal.
     */
    override fun compare(left: PlayerActivity.LiveEpgProgram, right: PlayerActivity.LiveEpgProgram): Int {
        return compareValues(left.startSeconds, right.startSeconds)
    }
}
