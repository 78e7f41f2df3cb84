/*
 * Runs the one-day EPG load for a channel on the IO dispatcher so it stays off the caller's
 * thread.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.loadLiveSchedulePrograms(
    channel: LiveChannel,
    dayOffset: Int,
): List<PlayerActivity.LiveEpgProgram> {
    // The caller suspends here until the IO work finishes, then gets the program list it returns.
    return withContext(Dispatchers.IO) {
        loadLiveEpgProgramsForDay(
            activity = this@loadLiveSchedulePrograms,
            channel = channel,
            dayOffset = dayOffset,
        )
    }
}
