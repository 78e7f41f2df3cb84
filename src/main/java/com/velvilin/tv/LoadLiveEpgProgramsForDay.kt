/*
 * Asks the activity for a channel's EPG programs for the day chosen by dayOffset and returns that
 * list unchanged.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel

internal suspend fun loadLiveEpgProgramsForDay(
    activity: PlayerActivity,
    channel: LiveChannel,
    dayOffset: Int,
): List<PlayerActivity.LiveEpgProgram> {
    return activity.loadLiveEpgPrograms(channel = channel, dayOffset = dayOffset)
}
